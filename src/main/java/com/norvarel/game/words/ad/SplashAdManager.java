/*
 * Requests the game start model and, on success, stores it in the user session and preloads the
 * splash ad when the open_screen_prefetch switch is on. An error or failure sends the request
 * again, a bounded number of times. The retry counter is instance state shared by every attempt of
 * one load.
 */
package com.norvarel.game.words.ad;

import android.content.Context;

import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.request.GameApiException;
import com.norvarel.game.words.request.GameStartRequest;
import com.norvarel.game.words.request.StartModelCallback;
import com.norvarel.game.words.request.model.GameStartModel;
import com.norvarel.game.words.view.ADSplashView;

public class SplashAdManager implements SplashAdCallback {
    // 最大重试次数
    private static final int MAX_RETRY_COUNT = 2;

    private int retryCount = 0;

    public void loadSplashAd(Context context) {
        requestStartAd(context);
    }

    private void requestStartAd(Context context) {
        GameStartRequest.loadGameStart(context, "a3PGtdyNu5r7", new StartModelCallback() {
            @Override
            public void onSuccess(GameStartModel model) {
                // preload splash ad
                if (SwitchManager.getInstance().isEnabled("open_screen_prefetch")) {
                    ADSplashView.preloadAd(context, model);
                }
                UserSessionManager.getInstance().saveStartModel(context, model);
                retryCount = 0;
            }

            @Override
            public void onError(GameApiException e) {
                //retry
                retryRequest(context);
            }

            @Override
            public void onFailure() {
                //retry
                retryRequest(context);
            }
        });
    }

    private void retryRequest(Context context) {
        // The post-increment compares before counting. Failures seen at counts 0 and 1 retry, and
        // the third failure sees 2 and stops, so one load makes at most three requests.
        if (retryCount++ < MAX_RETRY_COUNT) {
            requestStartAd(context);
        } else {
            // Reset here, as on success, so the next loadSplashAd starts with the full retry
            // allowance.
            retryCount = 0;
        }
    }
}
