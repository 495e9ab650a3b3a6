/*
 * A fragment that hosts a QAppWebView. It reads the URL and display options from its arguments,
 * loads the page, applies full screen and status-bar tint, and forwards ad, lifecycle and
 * permission events to JavaScript handlers. onViewCreated sets webView, progressBar and handler,
 * so it must run before loadPage, postReloadMessage or onDestroy use them. Back navigation goes
 * through goBack, which skips history entries whose URL matches the current page. onResume and
 * onPause keep the web view's timers in step and, after the first resume, tell the page the
 * screen-lock state. onDestroy detaches and destroys the web view and drops pending handler
 * messages.
 */
package com.norvarel.game.words.ui.runtime;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvarel.bridge.permission.PermissionHelper;
import com.norvarel.bridge.function.ad.CpcAdReportEntity;
import com.norvarel.bridge.function.ad.ICpcNativeAdInteractionActivity;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.ActivityUtils;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.game.words.R;
import com.norvarel.game.words.ui.ActivityCallbacks;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.AbstractWebViewActivity;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.QApp;
import com.norvarel.qu.open.QAppWebView;
import com.norvarel.qu.open.utlis.SystemBarTintManager;
import com.norvarel.qu.open.utlis.UrlUtils;
import com.norvarel.qu.open.web.bridge.basic.OnReturnValue;
import com.norvarel.qu.open.web.qruntime.interfaces.IPageLifeCycleListener;
import com.norvarel.qu.open.web.qruntime.interfaces.IWebChromeClientListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractWebViewFragment extends QBaseFragment
        implements
        View.OnClickListener,
        ICpcNativeAdInteractionActivity,
        ActivityCallbacks,
        IPageLifeCycleListener,
        IWebChromeClientListener {

    protected String url;
    private ViewGroup contentView;
    private QAppWebView webView;
    private RelativeLayout toolbarLayout;
    private SystemBarTintManager statusBarTintManager;
    private ProgressBar progressBar;
    private Handler handler;
    /**
     * Lists of callbacks keyed by permission request code; onRequestPermissionsResult notifies
     * every callback stored under the returned code.
     */
    private Map<Integer, List<AbstractWebViewActivity.PermissionCallback>> permissionCallbacks = new HashMap<>();
    /**
     * Stays true until the first onResume finishes, so screen-lock notifications are skipped on
     * the first resume and on any pause before it.
     */
    private boolean firstResume = true;


    /**
     * A subclass layout is searched for content_view, q_web_view, pb_web_progress and
     * q_toolbar_layout in onViewCreated; any id not found leaves that field null.
     */
    protected int getLayoutRes() {
        return R.layout.q_activity_abstract_webview;
    }

    /**
     * Returning 0 skips toolbar inflation, leaving the toolbar container empty.
     */
    protected int getToolbarLayoutRes() {
        return R.layout.q_toolbar_layout;
    }

    protected RelativeLayout getToolbarLayout() {
        return toolbarLayout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        contentView = view.findViewById(R.id.content_view);
        webView = view.findViewById(R.id.q_web_view);
        progressBar = view.findViewById(R.id.pb_web_progress);
        // Listeners are bound only after the web view lookup, because they register this fragment
        // on it.
        bindWebListeners();
        toolbarLayout = view.findViewById(R.id.q_toolbar_layout);
        int layoutToobarId = getToolbarLayoutRes();
        if (layoutToobarId != 0) {
            LayoutInflater.from(view.getContext()).inflate(layoutToobarId, toolbarLayout);
        }
        // The handler wraps the toolbar layout; postReloadMessage sends it messages with what = 1.
        handler = new AbstractWebViewActivity.MyHandler(toolbarLayout);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onVideoComplete() {
        if (webView != null) {
            webView.callHandler("onCompleteShowCPCVideoAD", (OnReturnValue) null);
        }
    }

    @Override
    public void onExitWhenVideoNotComplete() {
        if (webView != null) {
            webView.callHandler("onExitWhenVideoNotComplete", (OnReturnValue) null);
        }
    }

    @Override
    public void onAdLoadResult(int adCode, int adType) {
        if (webView != null) {
            // The load result is serialized to JSON and passed as the handler's single argument.
            String param = JSONUtils.toJSON(new CpcAdReportEntity.AdShowResult(adCode, adType));
            webView.callHandler("onAdLoadResult", new String[]{param});
        }
    }

    @Override
    public ViewGroup getRootView() {
        return contentView;
    }

    protected String getUrlFromIntent() {
        // Besides returning the URL, this overwrites the url field that onDestroy later passes to
        // UrlUtils.
        url = getStringArgument(Const.WEBVIEW_URL);
        return url;
    }

    protected void loadPage() {
        final String realUrl = getUrlFromIntent();
        // Mode defaults to 1; only mode 2 posts the reload message and switches to full screen.
        int mode = getIntArgument(Const.WEBVIEW_MODE, 1);
        if (mode == 2) {
            postReloadMessage();
            setFullScreen(true);
        }

        // 沉浸式状态栏
        boolean supportTint = getBooleanArgument(Const.WEBVIEW_SUPPORT_CUSTOM_STATUS_BAR, false);
        boolean supportTranslucentStatusBar = getBooleanArgument(Const.WEBVIEW_SUPPORT_TRANSLUCENT_STATUS_BAR, true);
        // Tint is applied only when the custom status bar argument is true; the _M resource is the
        // one used on Marshmallow and later.
        if (supportTint) {
            int titleBarResId = getIntArgument(Const.WEBVIEW_CUSTOM_STATUS_BAR_TINT_RESOURCE, R.color.q_bg_system_bar);
            int statusBarResIdM = getIntArgument(Const.WEBVIEW_CUSTOM_STATUS_BAR_TINT_RESOURCE_M, R.color.q_white_ff);
            setupStatusBar(getActivity(), titleBarResId, statusBarResIdM, false, supportTranslucentStatusBar);
        }

        if (TextUtils.isEmpty(realUrl) || webView == null) {
            onNoUrl();
        } else {
            // If the web view already shows this exact URL, it reloads instead of starting a new
            // load.
            if (realUrl.equals(webView.getUrl())) {
                webView.reload();
            } else {
                webView.loadUrl(realUrl);
            }
            // The ad interface is added only after a load was requested for a non-empty URL.
            injectAdInterface();
        }
    }

    protected void onNoUrl() {
    }

    @SuppressLint("JavascriptInterface")
    private void injectAdInterface() {
        try {
            // The ad classes are looked up by name, so the app still works when they are absent.
            // Any lookup or invoke failure is printed and no interface is added. The static method
            // is called with the app context and a null second argument, and its result is exposed
            // to page scripts as cpcAndroid.
            Class<?> cpclikeClass = Class.forName("com.iclicash.advlib.__remote__.framework.Ch4omeFw.ICh4omeLike");
            Method method = Class.forName("com.iclicash.advlib.ui.front.ADBrowser").getDeclaredMethod("getADJavaScriptInterface", Context.class, cpclikeClass);
            Object object = method.invoke(null, QApp.get().getContext(), null);
            webView.addJavascriptInterface(object, "cpcAndroid");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void setupStatusBar(Activity activity, int resId, int resIdM, boolean isStatusBarFont, boolean supportTranslucentStatusBar) {
        try {
            // The translucent flag needs KitKat. On Marshmallow and later, a false isStatusBarFont
            // selects the light-status-bar UI flag. Any exception is swallowed, so a status-bar
            // failure does not stop the page from loading.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && supportTranslucentStatusBar) {
                setTranslucentFlag(activity, true);
            }
            statusBarTintManager = new SystemBarTintManager(activity);
            statusBarTintManager.setStatusBarTintEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                statusBarTintManager.setStatusBarTintResource(resIdM);
                if (isStatusBarFont) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            } else {
                statusBarTintManager.setStatusBarTintResource(resId);
            }
        } catch (Exception e) {
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentFlag(Activity activity, boolean on) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            // Only the FLAG_TRANSLUCENT_STATUS bit is set or cleared; the other window flags keep
            // their values.
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            window.setAttributes(winParams);
        } catch (Exception e) {
        }

    }

    protected QAppWebView getWebView() {
        return webView;
    }

    @Override
    protected String getPageTitle() {
        return webView != null ? webView.getTitle() : null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        // Resumes after the first one send 0 to the page's switchScreenLocked handler, and onPause
        // sends 1.
        if (!firstResume) {
            switchScreenLock(0);
        }

        if (firstResume) {
            firstResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // lastResumeTime is inherited; pauseTimers pauses timers for every WebView in the process,
        // so it runs only after more than 600 ms resumed. Example: a pause 400 ms after resume
        // leaves the timers running.
        long duration = SystemClock.elapsedRealtime() - lastResumeTime;

        if (webView != null) {
            webView.onPause();
        }

        if (null != webView && duration > 600) {
            webView.pauseTimers();
        }

        if (!firstResume) {
            switchScreenLock(1);
        }
    }

    /**
     * 全屏或者是平铺
     *
     * @param full true-全屏 false-平铺
     */
    protected void setFullScreen(boolean full) {
        // Full screen clears FORCE_NOT_FULLSCREEN before setting FULLSCREEN, and the reverse for
        // false, so the two flags never both stay set. Nothing happens while detached or without
        // an intent.
        FragmentActivity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {
            if (full) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = false;
        // Only the back key is handled; every other key returns false so the caller can process
        // it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            isHandle = goBack();
        }
        return isHandle;
    }

    /**
     * Walks history from the newest entry backward, counting consecutive entries whose URL equals
     * the current one, then jumps back past all of them so duplicates do not trap the user.
     * Example: history A, B, B on B gives count 2 and lands on A. If every entry matches, it
     * returns false; with no match it does a plain goBack. It requires a current index above 0.
     */
    protected boolean goBack() {
        boolean handled = false;
        if (webView != null && webView.canGoBack()) {
            String currentUrl = webView.getUrl();
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            if (backForwardList != null && backForwardList.getCurrentIndex() > 0) {
                int count = 0;
                for (int i = backForwardList.getSize() - 1; i < backForwardList.getSize(); i--) {
                    WebHistoryItem item = backForwardList.getItemAtIndex(i);
                    String historyUrl = null;
                    if (item != null) {
                        historyUrl = item.getUrl();
                    }
                    if (TextUtils.equals(historyUrl, currentUrl)) {
                        count++;
                    } else {
                        break;
                    }
                }
                if (count > 0) {
                    if (count == backForwardList.getSize()) {
                        return handled;
                    }
                    webView.goBackOrForward(-count);
                    handled = true;
                } else {
                    webView.goBack();
                    handled = true;
                }
            }
        }
        return handled;
    }

    private void bindWebListeners() {
        if (null != webView) {
            webView.setPageLifeCycleListener(this);
            webView.setWebChromeClientListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_back) {
            // 如果webView还有可以后退的历史页，则返回上一页。
            if (!goBack()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }
        }
    }

    public void postReloadMessage() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The URL is removed from UrlUtils' registry only when it is present.
        if (UrlUtils.isUrlExists(url)) {
            UrlUtils.removeUrl(url);
        }
        if (webView != null) {
            webView.stopLoading();
            // The web view is stopped and removed from its parent before destroy() is called.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
                webView.removeAllViews();
            }
            webView.destroy();
            clearWebViewCallback();
        }
        // Pending handler messages are dropped so none reach views after teardown.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Uses reflection to null the static sConfigCallback inside the platform WebView internals.
     * Before Jelly Bean it reaches that field through the types of WebView's mWebViewCore and
     * mBrowserFrame fields; later it goes through the BrowserFrame class directly. A missing class
     * or field is ignored.
     */
    private static void clearWebViewCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field field = WebView.class.getDeclaredField("mWebViewCore");
                field = field.getType().getDeclaredField("mBrowserFrame");
                field = field.getType().getDeclaredField("sConfigCallback");
                field.setAccessible(true);
                field.set(null, null);

            } catch (NoSuchFieldException | IllegalAccessException e) {
            }
        } else {
            try {
                Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
                Field field = browserFrameClass.getDeclaredField("sConfigCallback");
                if (field != null) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
            }
        }
    }

    @Override
    public void onTitleChanged(String title) {
    }

    @Override
    public void onProgressChanged(int progress) {
        // The bar tracks every progress update, and pageFinish hides it.
        progressBar.setProgress(progress);
    }

    @Override
    public void pageError(View view, String errorMessage) {
    }

    @Override
    public void pageStart(View view, String url, Bitmap favicon) {
    }

    @Override
    public void pageFinish(View view, String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(View view, String url) {
        // Empty URLs stay in the web view. Other URLs with the alipay, weixin or qruntime
        // prefixes, or without an http/https scheme, go to an ACTION_VIEW intent and return true
        // so the web view skips them. If no app opens an alipay or weixin URL, a toast is shown
        // and the activity closes; other failures are only logged.
        boolean handled = false;
        if (isExternalScheme(url)) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Logger.log("ActivityNotFoundException: " + e.getLocalizedMessage());
                if (url.startsWith("alipay")) {
                    Toast.makeText(App.get(), "未检测到支付宝", Toast.LENGTH_SHORT).show();
                    finishIfActive();
                } else if (url.startsWith("weixin")) {
                    Toast.makeText(App.get(), "未检测到微信", Toast.LENGTH_SHORT).show();
                    finishIfActive();
                }
            }
            handled = true;
        }
        return handled;
    }

    protected void finishIfActive() {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    private boolean isExternalScheme(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith("alipay") || url.startsWith("weixin") || url.startsWith("qruntime")) {
            return true;
        }
        return !url.startsWith("http://") && !url.startsWith("https://");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentActivity activity = getActivity();
        if (null != activity) {
            PermissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
        List<AbstractWebViewActivity.PermissionCallback> callbacks = permissionCallbacks.get(requestCode);
        if (callbacks != null) {
            // An empty results array leaves -1, so the callbacks fail. Granted is 0 and denied is
            // -1, so the sum is 0 only when every permission was granted. Example: results 0 and
            // -1 sum to -1, so onFailed runs.
            int sumResult = -1;
            if (grantResults.length > 0) {
                sumResult = 0;
                for (int result : grantResults) {
                    sumResult += result;
                }
            }

            if (sumResult == 0) {
                for (AbstractWebViewActivity.PermissionCallback callback : callbacks) {
                    callback.onSuccess();
                }
            } else {
                for (AbstractWebViewActivity.PermissionCallback callback : callbacks) {
                    callback.onFailed();
                }
            }
        }
    }

    private void switchScreenLock(int status) {
        if (webView != null) {
            // The status reaches the page as a string, "0" on resume and "1" on pause.
            String[] param = {String.valueOf(status)};
            webView.callHandler("switchScreenLocked", param);
        }
    }
}
