/*
 * Runs the game's main web page on top of QRuntimeWebActivity and adds startup timing, a splash
 * screen followed by user-label and teen-mode steps, forwarding of ad events into the page,
 * analytics and a double-press exit. Most of the startup work is skipped when the intent extra
 * open_from is "tab". enter() stores data_load in StartupReporter's shared duration map and starts
 * the splash. onProgressChanged at 100 stores data_show and reports the time between the two.
 * onDestroy reports the stay time and clears those durations, so the next launch measures afresh.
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
import android.webkit.WebView;

import com.norvarel.framework.annotation.Route;
import com.norvarel.framework.ui.toast.ToastUtils;
import com.norvarel.game.common.tracking.EventReporter;
import com.norvarel.game.common.startup.StartupReporter;
import com.norvarel.game.words.R;
import com.norvarel.game.words.ad.AdEventListener;
import com.norvarel.game.words.ad.AdHost;
import com.norvarel.game.words.ad.PangolinAdConstants;
import com.norvarel.game.words.ad.PangolinAdManager;
import com.norvarel.game.words.helper.ActivityTracker;
import com.norvarel.game.words.TeenModeGuard;
import com.norvarel.game.words.listeners.ResultCallback;
import com.norvarel.game.words.listeners.SplashListener;
import com.norvarel.game.words.main.user_label.UserLabelController;
import com.norvarel.game.words.view.ADSplashView;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.single.activity.QRuntimeWebActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@Route("/Game/WebViewActivity")
public class WebViewActivity extends QRuntimeWebActivity
    implements AdHost, SplashListener
{
    
    private UserLabelController userLabelLoader;
    
    private String url;
    
    /**
     * Holds the wall-clock time of the last back press that showed the exit toast; 0 makes the
     * first press always show the toast.
     */
    private long lastBackPressMillis = 0;
    
    private ADSplashView splashView = null;
    
    /**
     * Holds the elapsedRealtime at onCreate; onDestroy reports the stay time only when this is
     * positive.
     */
    private long createdAtMillis;
    
    /**
     * Guards the splash callback, so UserLabelController is created and started at most once even
     * if the runnable runs again.
     */
    private boolean userLabelStarted = false;
    
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!"tab".equals(getIntentParam("open_from"))) {
            StartupReporter.reportEvent("Game/WebActivity", "view_page", "start");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(TextUtils.equals("release", "debug"));
        }
        userLabelStarted = false;
        createdAtMillis = SystemClock.elapsedRealtime();
        // Kept so onNewIntent can compare it with incoming URLs and so analytics and startup
        // events can carry it.
        url = getIntent().getStringExtra(Const.WEBVIEW_URL);
        
        IntentFilter adFilter = new IntentFilter();
        adFilter.addAction(PangolinAdConstants.PangolinAdType.AD_BANNER.getAction());
        adFilter.addAction(PangolinAdConstants.PangolinAdType.AD_ENCOURAGE_VIDEO.getAction());
        //广告权限
        if (PangolinAdManager.isInitialized()) {
            // The ad permission request is made only once the ad manager reports it is
            // initialized.
            PangolinAdManager.getAdManager().requestPermissionIfNecessary(this);
        }
    }
    
    
    @Override
    public void onProgressChanged(int progress)
    {
        super.onProgressChanged(progress);
        //首页加载完成，记录耗时
        if (!"tab".equals(getIntentParam("open_from")) && progress == 100 && !StartupReporter
            .getDurations().containsKey("data_show"))
        {
            long showTime = SystemClock.elapsedRealtime();
            Long loadTime = (Long)StartupReporter.getDurations().get("data_load");
            if (loadTime == null) {
                loadTime = 0L;
            }
            StartupReporter.getDurations().put("data_show", showTime);
            StartupReporter.reportEventWithDurationAndUrl("Game/WebActivity", "home_page", "index", (showTime - loadTime), url);
            
        }
    }
    
    @Override
    protected void enter()
    {
        // The view is looked up for tab launches too, so hideSplashView can reach it, but only
        // non-tab launches start it.
        splashView = findViewById(R.id.game_ad_splash);
        if (!"tab".equals(getIntentParam("open_from"))) {
            // data_load is written only if absent, so the shared map keeps the first load time
            // until onDestroy clears it.
            if (!StartupReporter.getDurations().containsKey("data_load")) {
                StartupReporter.getDurations().put("data_load", SystemClock.elapsedRealtime());
                StartupReporter.reportEventWithDurationAndUrl("Game/WebActivity", "load", "start", 0, url);
            }
            //启动闪屏
            splashView.start(new Runnable()
            {
                @Override
                public void run()
                {
                    //防止重复执行
                    if (!userLabelStarted) {
                        userLabelStarted = true;
                        userLabelLoader = new UserLabelController(WebViewActivity.this, new ResultCallback<String>()
                        {
                            @Override
                            public void onResult(int code, String message)
                            {
                                // The callback ignores code and message; whatever the user-label
                                // result, it goes on to the teen-mode check.
                                TeenModeGuard.runAfterTeenCheck(WebViewActivity.this, null);
                            }
                        });
                        
                        userLabelLoader.start();
                        
                    }
                    
                    
                }
            });
        }
        // The parent's enter runs after the splash has been started, for both tab and non-tab
        // launches.
        super.enter();
    }
    
    @Override
    public AdEventListener getAdListener()
    {
        // Builds a new listener on every call. Each event becomes a JSON string with ad_type and
        // type, plus extra fields for close and error events, and is passed to a page handler
        // named after the event. Each callback returns early when there is no web view, and a
        // JSONException from put is swallowed, keeping the keys added before it.
        return new AdEventListener()
        {
            @Override
            public void onAdShown(String adType)
            {
                if (getWebView() == null) {
                    return;
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("ad_type", adType);
                    data.put("type", "show");
                }
                catch (JSONException e) {
                }
                getWebView().callHandler("onShowPanolinAd", new String[]{
                    data.toString()
                });
                
            }
            
            @Override
            public void onAdClicked(String adType)
            {
                if (getWebView() == null) {
                    return;
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("ad_type", adType);
                    data.put("type", "click");
                }
                catch (JSONException e) {
                }
                getWebView().callHandler("onClickPanolinAd", new String[]{
                    data.toString()
                });
            }
            
            @Override
            public void onAdLoaded(String adType)
            {
                if (getWebView() == null) {
                    return;
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("ad_type", adType);
                    data.put("type", "load");
                }
                catch (JSONException e) {
                }
                getWebView().callHandler("onGotPanolinAd", new String[]{
                    data.toString()
                });
            }
            
            @Override
            public void onAdClosed(final String adType, final boolean reward)
            {
                // Close events are posted through runOnUiThread before the web view is checked or
                // called, and reward is included as a boolean.
                WebViewActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getWebView() == null) {
                            return;
                        }
                        JSONObject data = new JSONObject();
                        try {
                            data.put("ad_type", adType);
                            data.put("type", "close");
                            data.put("reward", reward);
                        }
                        catch (JSONException e) {
                        }
                        getWebView().callHandler("onClosePanolinAd", new String[]{
                            data.toString()
                        });
                    }
                });
            }
            
            @Override
            public void onAdError(String adType, int code, String msg)
            {
                if (getWebView() == null) {
                    return;
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("ad_type", adType);
                    data.put("type", "error");
                    data.put("errcode", code);
                    data.put("errmsg", msg);
                }
                catch (JSONException e) {
                }
                getWebView().callHandler("onErrorPanolinAd", new String[]{
                    data.toString()
                });
            }
            
            @Override
            public ViewGroup getAdContainer()
            {
                // Ad code that asks for a container gets the banner view from the activity layout.
                return findViewById(R.id.game_ad_banner);
            }
        };
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        
        super.onNewIntent(intent);
        if (intent != null) {
            String url = intent.getStringExtra(Const.WEBVIEW_URL);
            // A new URL is loaded when none was stored yet, or when the incoming one is non-empty
            // and different. For example, stored "a" and incoming "b" loads b, and an empty
            // incoming value keeps a; if nothing was stored, the incoming value is taken even when
            // it is empty.
            if (TextUtils.isEmpty(this.url) || (!TextUtils.isEmpty(url) && !TextUtils.equals(url, this.url))) {
                this.url = url;
                WebView webView = findViewById(R.id.q_web_view);
                if (webView != null) {
                    webView.loadUrl(this.url);
                }
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityTracker.onActivityResumed(this);
        com.ss.android.common.applog.b.a(this);
        EventReporter.trackPageShow("/Game/WebViewActivity", url);
        EventReporter.reportPageEvent(this, "PAGE_VIEW", "/Game/WebViewActivity", url);
        if (getWebView() != null) {
            // Tells the page with no arguments that it is visible, on every resume including the
            // first.
            getWebView().callHandler("webviewShow", (Object[])null);
        }
        
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        com.ss.android.common.applog.b.b(this);
        EventReporter.trackPageLeave("/Game/WebViewActivity", url);
        EventReporter.reportPageEvent(this, "leave", "/Game/WebViewActivity", url);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // The first back press shows a toast and records its time, and a second press within 2000
        // ms finishes the activity. For example, presses at 10000 and 11500 ms exit, while presses
        // at 10000 and 12500 ms only show the toast again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            long currentMillis = System.currentTimeMillis();
            if (currentMillis - lastBackPressMillis > 2000) {
                ToastUtils.show("再次点击关闭游戏");
                lastBackPressMillis = System.currentTimeMillis();
                result = true;
            }
            else {
                finish();
                result = super.onKeyUp(keyCode, event);
            }
        }
        else {
            // Other keys, and repeated back events, go to the parent unchanged.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    @Override
    protected void onDestroy()
    {
        
        super.onDestroy();
        if (createdAtMillis > 0) {
            // The elapsed time is rounded to whole seconds; for example, 61400 ms is reported as a
            // use_time of 61.
            float stayTime = SystemClock.elapsedRealtime() - createdAtMillis;
            int time = Math.round(1f * stayTime / 1000);
            HashMap<String, Integer> data = new HashMap<String, Integer>();
            data.put("use_time", time);
            EventReporter.track2("/Game/WebViewActivity", "stay_time", "show", data);
        }
        //当前首页退出时，初始化下数据
        String openFrom = getIntent().getStringExtra("open_from");
        // Durations are cleared only for non-tab launches, which are the only launches that write
        // them.
        if (!"tab".equals(openFrom)) {
            StartupReporter.clearDurations();
        }
    }
    
    @Override
    public void hideSplashView()
    {
        // Called through SplashListener; it does nothing until enter() has looked up the splash
        // view.
        if (splashView != null) {
            splashView.skip();
        }
    }
}
