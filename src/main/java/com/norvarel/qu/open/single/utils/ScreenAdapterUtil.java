package com.norvarel.qu.open.single.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

/**
 * Screen shape checks.
 */
public class ScreenAdapterUtil {

    /**
     * True when the screen has a notch (display cutout); known from Android 9 only, so older
     * systems answer false.
     */
    public static boolean hasNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        // The display knows its cutout (Android 10 on) before the page's window is attached, when
        // the window's insets are still unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return activity.getWindowManager().getDefaultDisplay().getCutout() != null;
        }
        return hasDisplayCutout(activity);
    }

    @TargetApi(Build.VERSION_CODES.P)
    private static boolean hasDisplayCutout(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
