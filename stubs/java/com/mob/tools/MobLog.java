// Stand-in for MobTools' MobLog (the Mob SDK's logger), not served by any registry: only the
// members this app calls.
package com.mob.tools;

import android.util.Log;

public class MobLog {
    private static final String TAG = "MobTools";
    private static MobLog instance;

    public static synchronized MobLog getInstance() {
        if (instance == null) {
            instance = new MobLog();
        }
        return instance;
    }

    public int d(Throwable t) {
        return Log.d(TAG, Log.getStackTraceString(t));
    }
}
