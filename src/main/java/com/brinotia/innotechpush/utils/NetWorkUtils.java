/*
 * Reports whether an active network exists and is connected; SocketClientService checks this
 * before each connection attempt.
 */
package com.brinotia.innotechpush.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

    /**
     * Whether the device has a connected network now.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, info is null, so the result is false.
        return info != null && info.isConnected();
    }
}
