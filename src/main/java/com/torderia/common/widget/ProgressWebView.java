package com.torderia.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that layouts name for web pages; its users set their own clients.
 */
public class ProgressWebView extends WebView {

    /**
     * Only the constructors used by layout inflation exist, so this view is created from XML.
     */
    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
