package com.torderia.common.utils.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

import com.dyhdyh.widget.loading.LoadingConfig;

/**
 * Supplies the dialog that TaskUtil.loadingTask shows once this factory is set in LoadingConfig: a
 * dialog with no title that holds only an indeterminate spinner.
 */
public class CustomLoadingDialogFactory implements LoadingConfig.DialogFactory {

    @Override
    public Dialog onCreateDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        dialog.setContentView(progressBar);
        // Not cancelable, so the dialog stays until the task's finally block dismisses it.
        dialog.setCancelable(false);
        return dialog;
    }
}
