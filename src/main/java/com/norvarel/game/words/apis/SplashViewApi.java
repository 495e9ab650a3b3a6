/*
 * Lets the web page ask its hosting activity to hide the splash view. When the activity implements
 * SplashListener the hide is posted to its UI thread, and the call completes with getResp()
 * whether or not that happened or an exception was caught.
 */
package com.norvarel.game.words.apis;

import android.app.Activity;

import com.norvarel.bridge.base.apimodel.AbstractApiHandler;
import com.norvarel.bridge.base.apimodel.CompletionHandler;
import com.norvarel.bridge.base.apimodel.JavascriptApi;
import com.norvarel.game.words.listeners.SplashListener;

public class SplashViewApi extends AbstractApiHandler {
    @JavascriptApi
    public void hideSplashView(Object data, CompletionHandler h) {
        try {
            final Activity activity = getHybridContext().getActivity();
            if (activity instanceof SplashListener) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((SplashListener) activity).hideSplashView();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        h.complete(getResp());
    }
}
