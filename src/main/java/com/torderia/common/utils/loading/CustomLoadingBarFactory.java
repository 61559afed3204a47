/*
 * Supplies the loading library's inline loading view: an indeterminate spinner built in the
 * parent's context, with no layout file.
 */
package com.torderia.common.utils.loading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dyhdyh.widget.loading.LoadingConfig;

public class CustomLoadingBarFactory implements LoadingConfig.LoadingFactory {

    @Override
    public View onCreateView(ViewGroup parent) {
        ProgressBar progressBar = new ProgressBar(parent.getContext());
        progressBar.setIndeterminate(true);
        return progressBar;
    }
}
