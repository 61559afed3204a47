package com.torderia.common.utils;

public class DateUtil {

    //当前时间戳，单位秒
    public static String getTimeStamp() {
        return System.currentTimeMillis() / 1000 + "";
    }

    /**
     * time counts the game timer's 10 ms ticks, so 1234 gives "12.34秒".
     */
    public static String millToTime(int time) {
        // The "0" pads one-digit hundredths: 1205 gives "12.05秒", not "12.5秒".
        int hundredths = time % 100;
        return time / 100 + "." + (hundredths < 10 ? "0" : "") + hundredths + "秒";
    }
}
