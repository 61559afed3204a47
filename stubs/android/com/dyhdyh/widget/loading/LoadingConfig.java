// Stand-in for the LoadingConfig part of the loading-bar library, which no registry here serves: it
// keeps the dialog factory that the app sets, for TaskUtil.
package com.dyhdyh.widget.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LoadingConfig {

    public interface LoadingFactory {
        View onCreateView(ViewGroup parent);
    }

    public interface DialogFactory {
        Dialog onCreateDialog(Context context);
    }

    private static DialogFactory dialogFactory;

    public static void setFactory(LoadingFactory loadingFactory, DialogFactory dialogFactory) {
        LoadingConfig.dialogFactory = dialogFactory;
    }

    public static DialogFactory getDialogFactory() {
        return dialogFactory;
    }
}
