package com.brinotia.innotechpush.utils;

import android.content.Context;
import android.util.Log;

/**
 * The push SDK's log: every line goes to logcat under one tag.
 */
public class LogUtils {

    public static final String TAG = "BrinotiaPush";
    /** Prefix of the lines written by the Huawei channel. */
    public static final String TAG_HUAWEI = "[huawei] ";

    public static void e(Context context, String msg) {
        Log.e(TAG, msg);
    }
}
