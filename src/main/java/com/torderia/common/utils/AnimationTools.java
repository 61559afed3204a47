/*
 * Starts and stops an endless spin on a view. rotate attaches a linear 0 to 360 degree turn around
 * the view's centre, one turn every 2000 ms, repeated forever. stopRotate replaces that animation
 * with a zero-angle, zero-length one, which ends the spin at once.
 */
package com.torderia.common.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class AnimationTools {

    public static  void rotate(View view){
        RotateAnimation rtnAni
                = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rtnAni.setInterpolator(new LinearInterpolator());
        rtnAni.setDuration(2000);
        rtnAni.setRepeatCount(Animation.INFINITE);
        rtnAni.setFillAfter(true);
        rtnAni.setStartOffset(10);
        view.setAnimation(rtnAni);
    }
    
    public static void stopRotate(View view) {
        // With both angles at 0, the pivot does not matter, and fillAfter holds the view at 0
        // degrees.
        RotateAnimation rtnAni
                = new RotateAnimation(0, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        rtnAni.setInterpolator(new LinearInterpolator());
        rtnAni.setDuration(0);
        rtnAni.setRepeatCount(0);
        rtnAni.setFillAfter(true);
        rtnAni.setStartOffset(10);
        view.setAnimation(rtnAni);
    }
}
