/*
 * App-wide constants: a release flag, an app identifier, two video platform codes and the
 * coin-to-yuan exchange rate.
 */
package cn.aldelio.caige.constant;

public class ConstantMain {

    public static final boolean RELEASE = true;

    public static final String APP_ID = "YOUR_APP_ID";

    //平台渠道，1tt 2腾讯
    public static final int VIDEO_PLATFORM_TT = 1;
    public static final int VIDEO_PLATFORM_TX = 2;


    //1万金币可以兑换1人民币
    public static final int COIN_TO_YUAN = 10000;
}
