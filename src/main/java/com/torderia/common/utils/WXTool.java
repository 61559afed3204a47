/*
 * Opens the scanner of the app whose package is WX_PACKAGE_NAME by launching its LauncherUI
 * activity with a shortcut extra. If that package is not installed, a toast asks the user to
 * install it and nothing is started.
 */
package com.torderia.common.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXTool {

    public static final String WX_PACKAGE_NAME = "com.tencent.mm";

    //打开微信扫一扫
    public static void goToWxScan(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(WX_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ToastUtil.show("请先安装微信");
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(WX_PACKAGE_NAME, "com.tencent.mm.ui.LauncherUI"));
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        // NEW_TASK and CLEAR_TOP start the target in its own task and clear any activities above
        // it there.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        activity.startActivity(intent);
    }
}
