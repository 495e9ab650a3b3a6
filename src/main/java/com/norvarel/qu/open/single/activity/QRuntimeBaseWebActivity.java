package com.norvarel.qu.open.single.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvarel.game.words.R;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.IAppWebView;
import com.norvarel.qu.open.single.bridge.GameBridge;
import com.norvarel.qu.open.single.stack.StackManager;
import com.norvarel.qu.open.utlis.PermissionManager;
import com.norvarel.qu.open.utlis.UrlUtils;
import com.norvarel.qu.open.web.qruntime.interfaces.IPageLifeCycleListener;
import com.norvarel.qu.open.web.qruntime.interfaces.IWebChromeClientListener;

/**
 * A game page screen on a web view of type W (see {@link QRuntimeWebActivity} and
 * {@link QRuntimeX5WebActivity}, which give the web view's layout). Its launch extras (String or typed): webview_url, the
 * page; full_screen "1", without the status bar; show_bar, with a title bar and back button;
 * show_loading, with a loading bar; disable_stack, not put on the {@link StackManager}.
 * The layout holds q_web_view, the splash view game_ad_splash and the banner container
 * game_ad_banner. {@link #enter()} runs once the screen is created and loads the page.
 */
public abstract class QRuntimeBaseWebActivity<W extends View & IAppWebView> extends AppCompatActivity
        implements IPageLifeCycleListener, IWebChromeClientListener {

    private final String tag;
    private final int layoutId;
    private W webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private boolean showLoading;
    private boolean stacked;
    private String pageUrl;

    protected QRuntimeBaseWebActivity(String tag, @LayoutRes int layoutId) {
        this.tag = tag;
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("1".equals(getIntentParam("full_screen"))) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(layoutId);
        webView = findViewById(R.id.q_web_view);
        progressBar = findViewById(R.id.pb_web_progress);

        RelativeLayout toolbar = findViewById(R.id.q_toolbar_layout);
        LayoutInflater.from(this).inflate(R.layout.q_toolbar_layout, toolbar);
        toolbar.setVisibility(isTrue(getIntentParam("show_bar")) ? View.VISIBLE : View.GONE);
        titleView = toolbar.findViewById(R.id.q_toolbar_title);
        toolbar.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        showLoading = isTrue(getIntentParam("show_loading"));
        progressBar.setVisibility(View.GONE);

        GameBridge bridge = new GameBridge(this, webView);
        webView.addJavascriptObject(bridge, bridge.getBridgeName());
        webView.setPageLifeCycleListener(this);
        webView.setWebChromeClientListener(this);

        if (!isTrue(getIntentParam("disable_stack"))) {
            StackManager.addTask(getClass(), this);
            stacked = true;
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        enter();
    }

    /**
     * Loads the page of the webview_url extra.
     */
    protected void enter() {
        pageUrl = getIntentParam(Const.WEBVIEW_URL);
        if (!TextUtils.isEmpty(pageUrl)) {
            webView.loadUrl(pageUrl);
        }
    }

    /**
     * A launch extra as text (extras are put as String or as boolean/int), or null.
     */
    public String getIntentParam(String key) {
        Bundle extras = getIntent().getExtras();
        Object value = extras == null ? null : extras.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public W getWebView() {
        return webView;
    }

    @Override
    public void onProgressChanged(int progress) {
        if (showLoading) {
            progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onTitleChanged(String title) {
        titleView.setText(title);
    }

    @Override
    public void pageStart(View view, String url, Bitmap favicon) {
    }

    @Override
    public void pageFinish(View view, String url) {
    }

    @Override
    public void pageError(View view, String description) {
        Logger.error(tag, "page failed: " + description);
    }

    /**
     * Addresses other than http(s) (payment apps, app schemes) open in the app that handles them.
     */
    @Override
    public boolean shouldOverrideUrlLoading(View view, String url) {
        return UrlUtils.openInOtherApp(this, tag, url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handleResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (stacked) {
            StackManager.recycleTask(getClass());
        }
        UrlUtils.removeUrl(pageUrl);
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    private static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
