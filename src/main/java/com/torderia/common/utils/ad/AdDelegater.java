/*
 * Holds ad constants and ad state, and exposes show methods that report to the ADListener given to
 * the constructor. Only showVideoAd reaches the listener. The splash, banner and fail variants
 * return without effect, and showFailSplashAd answers false.
 */
package com.torderia.common.utils.ad;

import android.app.Activity;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdDelegater {

    public  void cacheAd(){}
    // Stand-in for the ad service, which is not part of this app: a video is reported to the
    // listener as watched to the end.
    public  void showVideoAd(){
        // With no listener the call does nothing. Otherwise the four callbacks run synchronously
        // in a fixed order: show, reward, complete, then close. Any work done in onAdReward is
        // therefore finished before onClose is called.
        if(adListener!=null){
            adListener.onShow();
            adListener.onAdReward();
            adListener.onComplete();
            adListener.onClose();
        }
    }
    public  void showFailVideoAd(){}
    public  void showSplashAd(ViewGroup container){}
    public  void showBanner(ViewGroup container){}
    /**
     * Returns false for every container, including null, and touches nothing.
     */
    public  boolean showFailSplashAd(ViewGroup container){return false;}
    private boolean showFail;

    public static void init(Activity activity){

    }

    /**
     * Tags that name an ad platform; DataLoaderCoreAward sends such a value as its adPlatform
     * parameter.
     */
    public static final String AD_PLATFORM_TAG_TT = "tt";
    public static final String AD_PLATFORM_TAG_GDT = "gdt";
    public static final String AD_PLATFORM_TAG_FEINIAO = "feiniao";

    public static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
    public static final String GDT_SPLASH_POS_ID = "YOUR_GDT_SPLASH_POS_ID";
    public static final String GDT_INSERT_POS_ID = "YOUR_GDT_INSERT_POS_ID";
    public static final String GDT_VIDEO_POS_ID = "YOUR_GDT_VIDEO_POS_ID";
    public static final String GDT_STREAM_POS_ID = "YOUR_GDT_STREAM_POS_ID";

    public static final int AD_TIME_OUT = 5;

    //定义用户贡献类型
    public static final int USER_CONTRIBUTION_TYPE_SPLASH_SHOW = 1; //开屏广告展示
    public static final int USER_CONTRIBUTION_TYPE_SPLASH_CLICK = 2; //开屏广告点击
    public static final int USER_CONTRIBUTION_TYPE_CUSTOM_SHOW = 3; //站内广告展示
    public static final int USER_CONTRIBUTION_TYPE_CUSTOM_CLICK = 4; //站内广告点击
    public static final int USER_CONTRIBUTION_TYPE_VIDEO_SHOW = 5; //视频广告展示
    public static final int USER_CONTRIBUTION_TYPE_VIDEO_AWARD = 6; //视频奖励发放

    public static final int VIDEO_DURATION_SETTING_MIN = 5;
    public static final int VIDEO_DURATION_SETTING_MAX = 60;

    /**
     * Both fields are static, so the list and the adIndex cursor are shared by every instance and
     * outlive any one screen. Nothing in this class reads or advances them.
     */
    public static JSONArray nativeADList;
    public static int adIndex = 0;

    private Activity activity;
    private ADListener adListener;
    private JSONObject adConfig;

    public JSONObject getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(JSONObject adConfig) {
        this.adConfig = adConfig;
    }

    public AdDelegater(Activity activity,ADListener adListener){
        this.activity = activity;
        this.adListener = adListener;
        showFail=false;
    }
}
