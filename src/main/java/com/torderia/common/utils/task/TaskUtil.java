package com.torderia.common.utils.task;

import android.app.Activity;
import android.app.Dialog;

import com.dyhdyh.widget.loading.LoadingConfig;

public class TaskUtil {

    /**
     * Runs the task on a worker thread. While it runs, a loading dialog from the dialog factory
     * set in LoadingConfig shows on the activity; none when no factory is set.
     */
    public static void loadingTask(final Activity activity, final TaskDelegator delegator) {
        // Built and shown on the caller's thread, so loadingTask must be called from the main
        // thread.
        final Dialog dialog = LoadingConfig.getDialogFactory() == null ? null : LoadingConfig.getDialogFactory().onCreateDialog(activity);
        if (dialog != null) {
            dialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    delegator.processTask();
                } finally {
                    if (dialog != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
