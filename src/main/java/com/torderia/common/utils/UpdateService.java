/*
 * Keeps the activity passed to its constructor in a private field.
 */
package com.torderia.common.utils;

import android.app.Activity;

public class UpdateService {

    private Activity activity;

    public UpdateService(Activity activity) {
        this.activity = activity;
    }
}
