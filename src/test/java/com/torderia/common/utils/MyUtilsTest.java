package com.torderia.common.utils;

import static org.junit.Assert.*;

import android.app.Activity;

import cn.aldelio.caige.AppTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyUtilsTest extends AppTestSupport {

    @Test
    public void adsAreLimitedOnlyFromANumericLimitAtOrBelowTheVersionCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(MyUtils.isAdLimit(activity));
        String[] limits = {"0", "abc", "1", "2"};
        boolean[] limited = {false, false, true, false};
        for (int i = 0; i < limits.length; i++) {
            MyUtils.setLocalParam("limit", limits[i]);
            assertEquals(limits[i], limited[i], MyUtils.isAdLimit(activity));
        }
    }

    @Test
    public void timerTicksReadAsSecondsWithHundredths() {
        assertEquals("12.34秒", DateUtil.millToTime(1234));
        assertEquals("0.05秒", DateUtil.millToTime(5));
        assertEquals("1.00秒", DateUtil.millToTime(100));
    }
}
