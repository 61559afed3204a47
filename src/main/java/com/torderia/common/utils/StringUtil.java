/*
 * True for null or zero length; whitespace counts as content.
 */
package com.torderia.common.utils;

public class StringUtil {

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }
}
