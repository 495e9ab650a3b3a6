// Stand-in for ByteDance AppLog (the analytics SDK's obfuscated facade class `b`), not served by
// any registry. Only the members this app calls, under their obfuscated names:
// a(Context) = page resume, b(Context) = page pause, a(String) = set the user's unique id.
// It keeps the session state in memory and writes each page session to the log.
package com.ss.android.common.applog;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class b {
    private static final String TAG = "AppLog";
    private static String userUniqueId;
    private static String resumedPage;
    private static long resumedAt;

    public static synchronized void a(Context context) {
        resumedPage = context.getClass().getName();
        resumedAt = SystemClock.elapsedRealtime();
        Log.d(TAG, "resume " + resumedPage + " user=" + userUniqueId);
    }

    public static synchronized void b(Context context) {
        String page = context.getClass().getName();
        long duration = page.equals(resumedPage) ? SystemClock.elapsedRealtime() - resumedAt : 0;
        resumedPage = null;
        Log.d(TAG, "pause " + page + " duration=" + duration + " user=" + userUniqueId);
    }

    public static synchronized void a(String userId) {
        userUniqueId = userId;
    }
}
