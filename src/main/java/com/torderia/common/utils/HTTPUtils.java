package com.torderia.common.utils;

import android.app.Activity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPUtils {

    /**
     * Form POST of map with the login header; the reply as JSON, or null when the request fails or
     * the reply is no JSON.
     */
    public static JSONObject postSimple(Activity activity, String url, HashMap<String, String> map) {
        HashMap<String, String> headerParams = MyUtils.getLoginHeader();
        // The header's own "time" goes into the form, so header and body carry the same timestamp.
        MyUtils.packageURL(map, activity, headerParams.get("time"));
        // Blocks until the reply arrives, so this must run off the main thread.
        String response = OkHttpUtil.post(url, headerParams, map);
        if (response == null) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
