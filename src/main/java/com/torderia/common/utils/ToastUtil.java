/*
 * Shows a short toast with the application context, posted to the main looper so callers on any
 * thread are served in order.
 */
package com.torderia.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.aldelio.caige.app.AppController;

public class ToastUtil {

    //可在任意线程调用，提示总在主线程显示
    public static void show(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppController.getInstance(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
