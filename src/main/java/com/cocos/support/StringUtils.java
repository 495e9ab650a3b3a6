/*
 * True for null or ""; a string of spaces is not empty.
 */
package com.cocos.support;

public final class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
