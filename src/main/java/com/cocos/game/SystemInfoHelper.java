/*
 * Turns an engine query type into a single string: device facts come from Build, the locale tag
 * from the activity's configuration, and pixel sizes from its display or window, with every number
 * sent as text.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Answers the engine's system-info queries, one field per type:
 * 0 brand, 1 model, 2 system ("Android 9"), 3 platform ("android"), 4 language ("zh-CN"),
 * 5 pixel ratio, 6 screen width and 7 screen height in px, 8 window width and 9 window height in
 * px. Any other type gives "".
 */
final class SystemInfoHelper {

    static final int TYPE_BRAND = 0;
    static final int TYPE_MODEL = 1;
    static final int TYPE_SYSTEM = 2;
    static final int TYPE_PLATFORM = 3;
    static final int TYPE_LANGUAGE = 4;
    static final int TYPE_PIXEL_RATIO = 5;
    static final int TYPE_SCREEN_WIDTH = 6;
    static final int TYPE_SCREEN_HEIGHT = 7;
    static final int TYPE_WINDOW_WIDTH = 8;
    static final int TYPE_WINDOW_HEIGHT = 9;

    static String getSystemInfo(Activity activity, int type) {
        switch (type) {
            case TYPE_BRAND:
                return Build.BRAND;
            case TYPE_MODEL:
                return Build.MODEL;
            case TYPE_SYSTEM:
                return "Android " + Build.VERSION.RELEASE;
            case TYPE_PLATFORM:
                return "android";
            case TYPE_LANGUAGE:
                Locale locale = activity.getResources().getConfiguration().locale;
                // A locale with no country gives just the language, e.g. "en"; language zh with
                // country CN gives "zh-CN".
                return locale.getCountry().isEmpty() ? locale.getLanguage()
                        : locale.getLanguage() + "-" + locale.getCountry();
            case TYPE_PIXEL_RATIO:
                // density is the scale factor against 160 dpi, e.g. 2.0 on an xhdpi screen, sent
                // as "2.0".
                return String.valueOf(activity.getResources().getDisplayMetrics().density);
            case TYPE_SCREEN_WIDTH:
                // Screen sizes cover the whole display, including the system bars where real
                // metrics are available.
                return String.valueOf(screenMetrics(activity).widthPixels);
            case TYPE_SCREEN_HEIGHT:
                return String.valueOf(screenMetrics(activity).heightPixels);
            case TYPE_WINDOW_WIDTH:
                // Window sizes come from the decor view, so they read 0 until it has been laid
                // out.
                return String.valueOf(activity.getWindow().getDecorView().getWidth());
            case TYPE_WINDOW_HEIGHT:
                return String.valueOf(activity.getWindow().getDecorView().getHeight());
            default:
                return "";
        }
    }

    private static DisplayMetrics screenMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics exists from API 17; earlier releases fall back to getMetrics, which
        // leaves out the system decoration areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }
}
