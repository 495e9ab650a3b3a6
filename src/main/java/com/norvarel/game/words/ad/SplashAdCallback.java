package com.norvarel.game.words.ad;

import android.content.Context;

/**
 * Loads the start model (with the splash-ad settings) when the app starts.
 */
public interface SplashAdCallback {

    void loadSplashAd(Context context);

    /**
     * Answer of an asynchronous load: exactly one of the two methods is called.
     */
    interface Callback<T> {
        void onSuccess(T result);

        void onFailed();
    }
}
