/*
 * Base for the app's activities: each one adds itself to the AppController list in onCreate and
 * removes itself in onDestroy, so that list holds only activities not yet destroyed. It also
 * builds two-button dialogs that cannot be dismissed without a button, and it finds and requests
 * the runtime permissions in DANGEROUS_PERMISSIONS that are not yet granted.
 */
package cn.aldelio.caige.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.aldelio.caige.app.AppController;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {

    //运行时需要用户授予的权限
    private static final String[] DANGEROUS_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Filled by checkPermission with the permissions still denied, in DANGEROUS_PERMISSIONS order;
     * subclasses read it after a check.
     */
    public List<String> lackedPermission = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppController.getInstance().removeActivity(this);
    }

    /**
     * Uses the default labels 确定 for the positive button and 取消 for the negative one.
     */
    public void makeAlert(String title, String message, DialogInterface.OnClickListener l1, DialogInterface.OnClickListener l2) {
        makeAlert(title, message, l1, l2, "确定", "取消");
    }

    /**
     * l1 is the listener of the button labelled text1, l2 of text2. The dialog is built on the
     * main thread, so worker threads may call this too.
     */
    public void makeAlert(final String title, final String message, final DialogInterface.OnClickListener l1, final DialogInterface.OnClickListener l2, final String text1, final String text2) {
        // If the caller is already on the main thread, runOnUiThread runs the dialog at once
        // instead of queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(text1, l1)
                        .setNegativeButton(text2, l2)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    //检查尚未授予的权限
    public void checkPermission() {
        // Cleared first so that repeated checks do not pile up duplicates of a permission that is
        // still denied.
        lackedPermission.clear();
        for (String permission : DANGEROUS_PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(permission);
            }
        }
    }

    public void checkAndRequestPermission() {
        checkPermission();
        // When everything is granted nothing is requested; otherwise the answer comes back in
        // onRequestPermissionsResult with request code 1024.
        if (lackedPermission.size() > 0) {
            requestPermissions(lackedPermission.toArray(new String[0]), 1024);
        }
    }
}
