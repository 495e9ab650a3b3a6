/*
 * Web fragment that runs a game page in an X5 web view and reports on it. It records first-load
 * timings in StartupReporter's shared durations map, tracks page show, leave and stay time, and
 * sends ad events as JSON to the page's JavaScript handlers. The "data_load" and "data_show" keys
 * are written only when absent, so only the first load start and the first full progress in that
 * map are reported. As an AdHost it supplies a listener whose getAdContainer returns the banner
 * container found in onViewCreated.
 */
package com.norvarel.game.words.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvarel.game.common.startup.StartupReporter;
import com.norvarel.game.common.tracking.EventReporter;
import com.norvarel.game.words.R;
import com.norvarel.game.words.ad.AdEventListener;
import com.norvarel.game.words.ad.AdHost;
import com.norvarel.game.words.ui.runtime_x5.QX5RuntimeWebFragment;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.QAppX5WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameX5Fragment extends QX5RuntimeWebFragment implements AdHost {

    /**
     * Null until onViewCreated. The ad listener reads this field when asked, so it returns null
     * before the view exists.
     */
    private ViewGroup adBannerContainer;

    /**
     * Stays 0 if the view was never created, which makes onDestroy skip the stay-time report.
     */
    private long pageStartTime;
    /**
     * Starts from the WEBVIEW_URL parameter. onNewUrl replaces it and it is used in every report.
     */
    private String gameUrl;

    private long adShowTime = 0L;


    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adBannerContainer = view.findViewById(R.id.game_ad_banner);

        pageStartTime = SystemClock.elapsedRealtime();
        gameUrl = getParam(Const.WEBVIEW_URL);
    }

    @Override protected void onPageLoadStart() {
        // The start time is stored and a duration of 0 is reported only on the first load start
        // seen by the shared map.
        if (!StartupReporter.getDurations().containsKey("data_load")) {
            StartupReporter.getDurations().put("data_load", SystemClock.elapsedRealtime());
            StartupReporter.reportEventWithDurationAndUrl("Game/MainActivity", "load", "start", 0, gameUrl);

        }
        super.onPageLoadStart();
    }

    @Override public void onProgressChanged(int newProgress) {
        super.onProgressChanged(newProgress);
        // Reported once, on the first full progress. For example, data_load at 3000 ms and 100% at
        // 4200 ms report 1200 ms. Without a stored load time, 0 is used, so the value is the time
        // since boot.
        if (newProgress == 100 && !StartupReporter.getDurations().containsKey("data_show")) {
            long now = SystemClock.elapsedRealtime();
            Long loadTime = (Long) StartupReporter.getDurations().get("data_load");
            if (loadTime == null) {
                loadTime = 0L;
            }
            StartupReporter.getDurations().put("data_show", now);
            StartupReporter.reportEventWithDurationAndUrl("Game/MainActivity", "home_page", "index", now - loadTime, gameUrl);
        }
    }

    @Override public void onNewUrl(Intent intent) {
        super.onNewUrl(intent);
        if (intent != null) {
            String url = intent.getStringExtra(Const.WEBVIEW_URL);
            // A new URL reloads the page only when it is non-empty and different, so the same URL
            // does not reset the running game.
            if (!TextUtils.isEmpty(url) && !TextUtils.equals(url, gameUrl)) {
                gameUrl = url;
                QAppX5WebView webView = getWebView();
                if (webView != null) {
                    webView.loadUrl(gameUrl);
                }
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        EventReporter.trackPageShow("/Game/WebViewActivity", gameUrl);
        if (getWebView() != null) {
            // Each resume calls the page's "webviewShow" handler with no arguments.
            getWebView().callHandler("webviewShow", (Object[]) null);
        }
    }

    @Override public void onPause() {
        super.onPause();
        EventReporter.trackPageLeave("/Game/WebViewActivity", gameUrl);
    }

    /**
     * A first BACK press, with repeat count 0, returns false and is not passed to super. Repeats
     * from holding the key, and all other keys, go to super.
     */
    @Override public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        //首次按下返回键不交给父类处理
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        }
        return super.handleKeyEvent(keyCode, event);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (pageStartTime > 0) {
            long stayTime = SystemClock.elapsedRealtime() - pageStartTime;
            // Rounds milliseconds to whole seconds, half up: 2499 ms gives 2 and 2500 ms gives 3.
            int seconds = Math.round(stayTime * 1.0f / 1000);
            Map<String, Object> ext = new HashMap<>();
            ext.put("use_time", seconds);
            EventReporter.track2("/Game/WebViewActivity", "stay_time", "show", ext);
        }
    }

    @Override public AdEventListener getAdListener() {
        // Each call makes a new listener. Every callback does nothing when the web view is gone. A
        // JSON put that fails is ignored, and the fields set before it are still sent.
        return new AdEventListener() {


            // Each event goes to its own handler with a one-element array holding the JSON string:
            // show to onShowPanolinAd, click to onClickPanolinAd, load to onGotPanolinAd, close to
            // onClosePanolinAd, and error to onErrorPanolinAd.
            @Override public void onAdShown(String adType) {
                if (getWebView() != null) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("ad_type", adType);
                        params.put("type", "show");

                    } catch (JSONException e) {
                    }
                    String[] args = {params.toString()};
                    getWebView().callHandler("onShowPanolinAd", args);
                }
            }

            @Override public void onAdClicked(String adType) {
                if (getWebView() != null) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("ad_type", adType);
                        params.put("type", "click");

                    } catch (JSONException e) {
                    }
                    String[] args = {params.toString()};
                    getWebView().callHandler("onClickPanolinAd", args);
                }
            }

            @Override public void onAdLoaded(String adType) {
                if (getWebView() != null) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("ad_type", adType);
                        params.put("type", "load");

                    } catch (JSONException e) {
                    }
                    String[] args = {params.toString()};
                    getWebView().callHandler("onGotPanolinAd", args);
                }
            }

            @Override public void onAdClosed(String adType, boolean reward) {
                if (getWebView() != null) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("ad_type", adType);
                        params.put("type", "close");
                        // Only the close event carries the reward flag.
                        params.put("reward", reward);
                    } catch (JSONException e) {
                    }
                    String[] args = {params.toString()};
                    getWebView().callHandler("onClosePanolinAd", args);

                }
            }

            @Override public void onAdError(String adType, int code, String msg) {
                if (getWebView() != null) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("ad_type", adType);
                        params.put("type", "error");
                        // Only the error event carries errcode and errmsg.
                        params.put("errcode", code);
                        params.put("errmsg", msg);
                    } catch (JSONException e) {
                    }
                    String[] args = {params.toString()};
                    getWebView().callHandler("onErrorPanolinAd", args);
                }
            }

            @Override public ViewGroup getAdContainer() {
                return adBannerContainer;
            }
        };
    }

}
