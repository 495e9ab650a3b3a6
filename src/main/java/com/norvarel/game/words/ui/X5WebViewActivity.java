/*
 * Hosts the game web page in the runtime web activity, reports startup timing and page events, and
 * forwards ad events into the page. onCreate stores the start time and the page URL. enter()
 * starts the splash view and records the load-start time. onProgressChanged at 100 records the
 * show time and reports the gap between the two. The timings live in StartupReporter's shared
 * durations map, which onDestroy clears. Launches marked as opened from a tab skip all of this
 * startup reporting. The ad listener turns each ad callback into a JSON string passed to a named
 * JavaScript handler.
 */
package com.norvarel.game.words.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.norvarel.framework.annotation.Route;
import com.norvarel.framework.ui.toast.ToastUtils;
import com.norvarel.game.common.startup.StartupReporter;
import com.norvarel.game.common.tracking.EventReporter;
import com.norvarel.game.words.R;
import com.norvarel.game.words.ad.AdEventListener;
import com.norvarel.game.words.ad.AdHost;
import com.norvarel.game.words.ad.PangolinAdConstants;
import com.norvarel.game.words.ad.PangolinAdManager;
import com.norvarel.game.words.listeners.ResultCallback;
import com.norvarel.game.words.listeners.SplashListener;
import com.norvarel.game.words.helper.ActivityTracker;
import com.norvarel.game.words.TeenModeGuard;
import com.norvarel.game.words.main.user_label.UserLabelController;
import com.norvarel.game.words.view.ADSplashView;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.QAppX5WebView;
import com.norvarel.qu.open.single.activity.QRuntimeX5WebActivity;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same route path is passed as the page name to EventReporter in onResume, onPause and
 * onDestroy.
 */
@Route("/Game/X5WebViewActivity")
public class X5WebViewActivity extends QRuntimeX5WebActivity implements AdHost, SplashListener {
    /**
     * Read from the intent in onCreate and replaced by onNewIntent; every page event and timing
     * report carries it.
     */
    private String url;
    /**
     * Wall-clock time of the last back press that showed the exit prompt; starting at 0 makes the
     * first press always fall outside the 2000 ms window.
     */
    private long lastBackPressTime = 0;
    /**
     * Set once in onCreate from elapsedRealtime; onDestroy only reports stay time when it is
     * positive.
     */
    private long startTime;
    private ADSplashView splashView = null;
    /**
     * Guards the splash callback so the user-label loader is created at most once per onCreate.
     */
    private boolean splashShown = false;
    private UserLabelController userLabelLoader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing open_from extra counts as not "tab", so default launches are reported.
        if (!"tab".equals(getIntent().getStringExtra("open_from"))) {
            StartupReporter.reportEvent("Game/WebActivity", "view_page", "start");
        }

        // The debugging switch exists from KitKat on; it is set on both the SDK WebView and the
        // platform WebView so the two engines agree. Both literals are fixed, so the value is
        // decided here and not by the build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean isInDebug = TextUtils.equals("release", "debug");
            WebView.setWebContentsDebuggingEnabled(isInDebug);
            android.webkit.WebView.setWebContentsDebuggingEnabled(isInDebug);
        }

        splashShown = false;
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so the stay time
        // computed in onDestroy holds even if the user changes the clock.
        startTime = SystemClock.elapsedRealtime();
        url = getIntent().getStringExtra(Const.WEBVIEW_URL);
        //添加广播Action
        IntentFilter filter = new IntentFilter();
        filter.addAction(PangolinAdConstants.PangolinAdType.AD_BANNER.getAction());
        filter.addAction(PangolinAdConstants.PangolinAdType.AD_ENCOURAGE_VIDEO.getAction());

        // Permissions are requested only after the ad manager reports it is initialized; otherwise
        // getAdManager is not touched here.
        if (PangolinAdManager.isInitialized()) {
            PangolinAdManager.getAdManager().requestPermissionIfNecessary(this);
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        super.onProgressChanged(progress);
        if (!"tab".equals(getIntent().getStringExtra("open_from"))) {
            if (progress == 100) {
                // The data_show key marks that the show time was already reported, so later
                // reloads reaching 100 do not report again until onDestroy clears the map.
                if (!StartupReporter.getDurations().containsKey("data_show")) {
                    long showTime = SystemClock.elapsedRealtime();

                    Long storedLoadTime = (Long) StartupReporter.getDurations().get("data_load");
                    // If enter() never stored data_load, loadTime is 0 and the raw showTime is
                    // reported. Example: data_load 5000 and showTime 7300 give 2300 ms.
                    long loadTime = storedLoadTime == null ? 0 : storedLoadTime;
                    StartupReporter.getDurations().put("data_show", showTime);
                    StartupReporter.reportEventWithDurationAndUrl("Game/WebActivity", "home_page", "index", showTime - loadTime, url);
                }
            }
        }
    }

    @Override
    protected void enter() {
        // The splash view is looked up here rather than in onCreate, so hideSplashView does
        // nothing until enter() has run.
        splashView = findViewById(R.id.game_ad_splash);
        if (!"tab".equals(getIntent().getStringExtra("open_from"))) {
            // data_load is stored only once, so a repeated enter() keeps the first load time and
            // the show duration is measured from it.
            if (!StartupReporter.getDurations().containsKey("data_load")) {
                StartupReporter.getDurations().put("data_load", SystemClock.elapsedRealtime());
                StartupReporter.reportEventWithDurationAndUrl("Game/WebActivity", "load", "start", 0L, url);
            }

            // When the splash Runnable runs for the first time, it starts the user-label loader,
            // whose result triggers the teen-mode check. The check is also requested directly on
            // every run of the Runnable.
            splashView.start(new Runnable() {
                @Override
                public void run() {
                    if (!splashShown) {
                        splashShown = true;

                        userLabelLoader = new UserLabelController(X5WebViewActivity.this, new ResultCallback<String>() {
                            @Override
                            public void onResult(int code, String message) {
                                TeenModeGuard.runAfterTeenCheck(X5WebViewActivity.this, null);
                            }
                        });
                        userLabelLoader.start();
                    }
                    TeenModeGuard.runAfterTeenCheck(X5WebViewActivity.this, null);
                }
            });

        }

        // The base entry logic runs last, after the splash has started and the load time has been
        // stored.
        super.enter();
    }

    @Override
    public AdEventListener getAdListener() {
        // A new listener is built on every call. Each event goes to the page only while the web
        // view exists; otherwise it is dropped.
        return new AdEventListener() {
            @Override
            public void onAdShown(String adType) {
                if (getWebView() != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ad_type", adType);
                        jsonObject.put("type", "show");
                    } catch (JSONException e) {
                    }
                    getWebView().callHandler("onShowPanolinAd", new String[]{jsonObject.toString()});
                }
            }

            @Override
            public void onAdClicked(String adType) {
                if (getWebView() != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ad_type", adType);
                        jsonObject.put("type", "click");
                    } catch (JSONException e) {
                    }
                    getWebView().callHandler("onClickPanolinAd", new String[]{jsonObject.toString()});
                }
            }

            @Override
            public void onAdLoaded(String adType) {
                if (getWebView() != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ad_type", adType);
                        jsonObject.put("type", "load");

                    } catch (JSONException e) {
                    }
                    getWebView().callHandler("onGotPanolinAd", new String[]{jsonObject.toString()});
                }
            }

            @Override
            public void onAdClosed(String adType, boolean reward) {
                if (getWebView() != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ad_type", adType);
                        jsonObject.put("type", "close");
                        // The reward flag lets the page tell a rewarded close from a plain
                        // dismissal.
                        jsonObject.put("reward", reward);
                    } catch (JSONException e) {
                    }
                    getWebView().callHandler("onClosePanolinAd", new String[]{jsonObject.toString()});
                }
            }

            @Override
            public void onAdError(String adType, int errCode, String message) {
                if (getWebView() != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ad_type", adType);
                        jsonObject.put("type", "error");
                        jsonObject.put("errcode", errCode);
                        jsonObject.put("errmsg", message);
                    } catch (JSONException e) {
                    }
                    getWebView().callHandler("onErrorPanolinAd", new String[]{jsonObject.toString()});
                }
            }

            @Override
            public ViewGroup getAdContainer() {
                // Banner ads are placed into the game_ad_banner container of this activity's
                // layout.
                return findViewById(R.id.game_ad_banner);
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String newUrl = intent.getStringExtra(Const.WEBVIEW_URL);
            // The page reloads when no URL was held yet, or when the new URL is non-empty and
            // differs. Example: with url "a", a newUrl of "b" loads "b", while a newUrl of "a" or
            // an empty one keeps the current page.
            if (TextUtils.isEmpty(url) || (!TextUtils.isEmpty(newUrl) && !TextUtils.equals(newUrl, url))) {
                url = newUrl;
                QAppX5WebView webView = findViewById(R.id.q_web_view);
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onActivityResumed(this);
        com.ss.android.common.applog.b.a(this);
        EventReporter.trackPageShow("/Game/X5WebViewActivity", url);
        EventReporter.reportPageEvent(this, "PAGE_VIEW", "/Game/X5WebViewActivity", url);
        if (getWebView() != null) {
            // Tells the page it is visible again through the webviewShow handler, with no
            // arguments.
            getWebView().callHandler("webviewShow", (Object[]) null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.ss.android.common.applog.b.b(this);
        EventReporter.trackPageLeave("/Game/X5WebViewActivity", url);
        EventReporter.reportPageEvent(this, "leave", "/Game/X5WebViewActivity", url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a fresh press counts (repeat count 0), so holding the key down does not close the
        // game. The first press shows a prompt, records the time and consumes the event. A second
        // press within 2000 ms finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            long nowTime = System.currentTimeMillis();
            if ((nowTime - lastBackPressTime) > 2000L) {
                ToastUtils.show("再次点击关闭游戏");
                lastBackPressTime = nowTime;
                return true;
            } else {
                finish();
                return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (startTime > 0) {
            // The stay time is rounded to the nearest second. Example: 2499 ms gives 2.499, which
            // rounds to 2; 2500 ms rounds to 3.
            int useTime = Math.round((SystemClock.elapsedRealtime() - startTime) * 1f / 1000);
            HashMap<String, Object> map = new HashMap();
            map.put("use_time", useTime);
            EventReporter.track2("/Game/X5WebViewActivity", "stay_time", "show", map);
        }

        // Clearing the durations lets the next launch record data_load and data_show again.
        if (!"tab".equals(getIntent().getStringExtra("open_from"))) {
            StartupReporter.clearDurations();
        }
    }

    @Override
    public void hideSplashView() {
        // Before enter() has run, splashView is null and the call does nothing.
        if (splashView != null) {
            splashView.skip();
        }
    }
}
