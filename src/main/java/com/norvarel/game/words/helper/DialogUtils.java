package com.norvarel.game.words.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers for launch intents, dialogs and full-screen windows.
 */
public class DialogUtils {

    /**
     * Extra that marks an intent the app started by itself (a restart, or a screen the app opened
     * from such a start), as opposed to one from the home screen or another app.
     */
    private static final String EXTRA_INTERNAL_LAUNCH = "internal_launch";

    public static void markInternalLaunch(Intent intent) {
        intent.putExtra(EXTRA_INTERNAL_LAUNCH, true);
    }

    public static boolean isInternalLaunch(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_INTERNAL_LAUNCH, false);
    }

    public static boolean isExternalLaunch(Intent intent) {
        return !isInternalLaunch(intent);
    }

    /**
     * Today's date, e.g. "20240131" (no "_", so it can prefix a "_count" value).
     */
    public static String getTodayString() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Dismisses the dialog if it is showing.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment.
     */
    public static void applyImmersive(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
