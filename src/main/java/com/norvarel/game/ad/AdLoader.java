/*
 * Plain stand-in for the ad SDK behind the splash ad. The code names no ad SDK class, so this
 * loader is the whole stand-in: there is no ad network here, so preloading fetches nothing and
 * every show request answers "no ad" (onAdFailed) on the main thread, which lets the splash finish
 * at once.
 */
package com.norvarel.game.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class AdLoader {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Asks for the ad adId of adType at position posId to be fetched ahead of a show. With no ad
     * network there is nothing to fetch.
     */
    public static void preload(Context context, String adId, int adType, String posId) {
    }

    /**
     * Shows the ad adId in container and reports what happens to listener. No ad is available, so
     * the listener is told onAdFailed.
     */
    public static void show(Context context, String adId, int adType, String posId, ViewGroup container,
                            final AdListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed();
            }
        });
    }

    public interface AdListener {
        void onAdLoaded();

        void onAdClosed();

        void onAdClicked();

        void onAdFailed();
    }
}
