/*
 * Keeps string settings in the private "local_params" preferences and builds request data from
 * them. The user's ID and token, the version code and a seconds timestamp go into the login header
 * and the form fields that HTTPUtils.postSimple sends.
 */
package com.torderia.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import cn.aldelio.caige.app.AppController;

import java.util.HashMap;

public class MyUtils {

    /**
     * Works only after AppController.onCreate has set the instance.
     */
    private static SharedPreferences getPreferences() {
        return AppController.getInstance().getSharedPreferences("local_params", Context.MODE_PRIVATE);
    }

    //本地参数，未设置时为null
    public static String getLocalParam(String key) {
        return getPreferences().getString(key, null);
    }

    public static void setLocalParam(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static String getVersionCode(Context context) {
        try {
            // If the package lookup fails, "0" is returned, which never reaches a positive limit
            // in isAdLimit.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * The stored "limit" comes from the server's config. A number above 0 limits every installed
     * version at or above it; "0", no value or no number limits nothing.
     */
    public static boolean isAdLimit(Activity activity) {
        try {
            int limit = Integer.parseInt(getLocalParam("limit"));
            // Example: with a limit of "5", version code 7 gives true and 4 gives false;
            // Integer.parseInt(null) also throws NumberFormatException, so no stored limit gives
            // false.
            return limit > 0 && Integer.parseInt(getVersionCode(activity)) >= limit;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static HashMap<String, String> getLoginHeader() {
        HashMap<String, String> header = new HashMap<>();
        String userID = getLocalParam("userID");
        String token = getLocalParam("token");
        // Missing values become "" so every header value passed on to OkHttpUtil.execute is
        // non-null.
        header.put("userID", userID == null ? "" : userID);
        header.put("token", token == null ? "" : token);
        header.put("time", DateUtil.getTimeStamp());
        return header;
    }

    //公共请求参数
    public static void packageURL(HashMap<String, String> map, Activity activity, String time) {
        map.put("versionCode", getVersionCode(activity));
        // HTTPUtils passes the header's own "time" here, so the header and the form carry the same
        // timestamp.
        map.put("time", time);
    }
}
