/*
 * Reads screen brightness for an Activity: the current level as a fraction of full brightness, and
 * whether automatic brightness mode is on.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public final class ScreenBrightnessHelper {

    public static float getScreenBrightness(Activity activity) {
        float nowBrightnessValue;
        Window window = activity.getWindow();
        nowBrightnessValue = window.getAttributes().screenBrightness;

        // A window with no override reports -1. In that case the 0–255 system setting is divided
        // by 255, so 128 gives about 0.502. If reading the setting fails, -1 is returned.
        if (nowBrightnessValue == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            ContentResolver resolver = activity.getContentResolver();
            try {
                nowBrightnessValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS) / 255f;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return nowBrightnessValue;
    }

    /**
     * 判断是否开启了自动亮度调节
     */
    public static boolean isAutoBrightnessEnabled(Activity activity) {
        boolean automicBrightness = false;
        ContentResolver contentResolver = activity.getContentResolver();
        try {
            // A missing setting is caught and reported as false.
            automicBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automicBrightness;
    }
}
