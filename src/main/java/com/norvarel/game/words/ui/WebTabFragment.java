/*
 * Hosts a game web page inside a fragment. onCreateView inflates the layout, registers a
 * GameBridge JavaScript interface on the QAppWebView, makes this fragment its page-lifecycle and
 * chrome listener, and then loads the URL passed in the arguments under Const.WEBVIEW_URL. Page
 * callbacks show the error view on failure, hide it when a page starts, and drive the progress
 * bar. shouldOverrideUrlLoading hands every non-http(s) scheme to an external app through an
 * ACTION_VIEW intent. The back key and btn_back both go through goBackInHistory. onResume, onPause
 * and onDestroy forward the lifecycle to the web view, and onDestroy also detaches and destroys
 * it.
 */
package com.norvarel.game.words.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.ActivityUtils;
import com.norvarel.game.words.R;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.QApp;
import com.norvarel.qu.open.QAppWebView;
import com.norvarel.qu.open.single.bridge.GameBridge;
import com.norvarel.qu.open.utlis.UrlUtils;
import com.norvarel.qu.open.view.GameErrorView;
import com.norvarel.qu.open.web.qruntime.interfaces.IPageLifeCycleListener;
import com.norvarel.qu.open.web.qruntime.interfaces.IWebChromeClientListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebTabFragment extends BaseFragment implements View.OnClickListener, IPageLifeCycleListener,
    IWebChromeClientListener
{
    
    /**
     * pageError shows this view and pageStart hides it; its refresh button reloads the web view.
     */
    private GameErrorView errorView;
    
    private static final String TAG = WebTabFragment.class.getSimpleName();
    
    private QAppWebView webView;
    
    private ProgressBar progressBar;
    
    /**
     * Set from the arguments by resolveInitialUrl; onDestroy removes it from UrlUtils if it is
     * registered there.
     */
    private String currentUrl;
    
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState)
    {
        
        // The order matters: initViews assigns webView before bindListeners and loadInitialUrl use
        // it.
        View view = inflater.inflate(R.layout.fragment_web_tab, container, false);
        initViews(view);
        bindListeners();
        
        loadInitialUrl();
        return view;
    }
    
    private void initViews(View view)
    {
        FragmentActivity activity = getActivity();
        
        progressBar = view.findViewById(R.id.pb_web_progress);
        webView = view.findViewById(R.id.q_web_view);
        errorView = view.findViewById(R.id.game_error_view);
        
        // The bridge is added before any URL is loaded, so the first page already has it under
        // bridge.getBridgeName().
        GameBridge bridge = new GameBridge(activity, webView);
        webView.addJavascriptInterface(bridge, bridge.getBridgeName());
    }
    
    private void bindListeners()
    {
        if (webView != null) {
            webView.setPageLifeCycleListener(this);
            webView.setWebChromeClientListener(this);
        }
        // Refresh only reloads; pageStart hides the error view again once the reload begins.
        errorView.setListener(new GameErrorView.ErrorClickListener()
        {
            @Override
            public void onRefreshClick()
            {
                if (webView != null)
                    webView.reload();
            }
        });
        
    }
    
    private void loadInitialUrl()
    {
        String url = resolveInitialUrl();
        if (!TextUtils.isEmpty(url) && webView != null) {
            // When the web view already shows this exact URL, it reloads in place instead of
            // calling loadUrl again.
            if (url.equals(webView.getUrl())) {
                webView.reload();
            }
            else {
                webView.loadUrl(url);
            }
            // The ad interface is injected only when there is a non-empty URL; with a missing or
            // empty argument nothing is loaded or injected.
            injectAdInterface();
        }
        
    }
    
    private String resolveInitialUrl()
    {
        // Caching the value in currentUrl lets onDestroy unregister it later; the value is null
        // when there are no arguments or no such key.
        currentUrl = getArgumentString(Const.WEBVIEW_URL);
        
        return currentUrl;
    }
    
    @Override
    public void pageError(View view, String failUrl)
    {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void pageFinish(View view, String url)
    {
        
    }
    
    @Override
    public void pageStart(View view, String pageUrl, Bitmap bitmap)
    {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(View view, String locationUrl)
    {
        boolean isIntentOverride = isExternalScheme(locationUrl);
        if (isIntentOverride) {
            if (progressBar != null) {
                // The progress bar is hidden because this navigation will not finish inside the
                // web view.
                progressBar.setVisibility(View.GONE);
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(locationUrl)));
            }
            catch (Exception e) {
                // If no app handles the URL, alipay and weixin URLs show a toast and close the
                // host activity; any other scheme is only logged, and the method still returns
                // true.
                Logger.log("ActivityNotFoundException: " + e.getLocalizedMessage());
                if (locationUrl.startsWith("alipay")) {
                    Toast.makeText(App.get(), "未检测到支付宝", Toast.LENGTH_SHORT).show();
                    finishActivityIfAttached();
                }
                else if (locationUrl.startsWith("weixin")) {
                    Toast.makeText(App.get(), "未检测到微信", Toast.LENGTH_SHORT).show();
                    finishActivityIfAttached();
                }
            }
        }
        return isIntentOverride;
    }
    
    protected void finishActivityIfAttached()
    {
        // The host is finished only if ActivityUtils reports it alive, so a fragment with a null
        // or finishing activity leaves it alone.
        FragmentActivity host = getActivity();
        if (ActivityUtils.isActivityAlive(host)) {
            host.finish();
        }
    }
    
    /**
     * 是否是第三方应用处理的页面
     *
     * @param locationUrl
     * @return true: 第三方
     */
    private boolean isExternalScheme(String locationUrl)
    {
        // Null or empty input returns false. The alipay, weixin and qruntime prefixes would also
        // reach true through the second branch, since none of them starts with http.
        if (!TextUtils.isEmpty(locationUrl)) {
            if (locationUrl.startsWith("alipay") || locationUrl.startsWith("weixin") || locationUrl.startsWith("qruntime")) {
                return true;
            }
            else if (!locationUrl.startsWith("http://") && !locationUrl.startsWith("https://")) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onTitleChanged(String title)
    {
    
    }
    
    @Override
    public void onProgressChanged(int newProgress)
    {
        progressBar.setProgress(newProgress);
    }
    
    private String getArgumentString(String tag)
    {
        Bundle args = getArguments();
        // A fragment created without arguments yields null, which loadInitialUrl treats as nothing
        // to load.
        return args == null ? null : args.getString(tag);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
    }
    
    @Override
    public void onVisibilityChanged(boolean visible)
    {
    
    }
    
    @Override
    public boolean onBackKey(int keyCode, KeyEvent keyEvent)
    {
        // The key is consumed only on the first press (repeat count 0) and only if goBackInHistory
        // actually navigated; otherwise this returns false.
        return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0 && goBackInHistory();
    }
    
    @Override
    public void handleIntent(Intent intent)
    {
    }
    
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btn_back) {
            // The result is ignored, so with no usable history the click does nothing.
            goBackInHistory();
        }
    }
    
    /**
     * Goes back past every trailing history entry whose URL equals the current one, so repeated
     * loads of one page are skipped in a single step. For example, history [A, B, B] with current
     * B gives backCount 2, and goBackOrForward(-2) lands on A.
     */
    private boolean goBackInHistory()
    {
        boolean backUsed = false;
        if (webView != null && webView.canGoBack()) {
            String lastUrl = webView.getUrl();
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            // A current index above 0 guarantees at least one earlier entry exists.
            if (backForwardList != null && backForwardList.getCurrentIndex() > 0) {
                //从末尾起统计与当前URL相同的历史记录数
                int backCount = 0;
                for (int i = backForwardList.getSize() - 1; i < backForwardList.getSize(); i--) {
                    WebHistoryItem item = backForwardList.getItemAtIndex(i);
                    String url = null;
                    if (item != null) {
                        url = item.getUrl();
                    }
                    if (!TextUtils.equals(url, lastUrl)) {
                        break;
                    }
                    backCount++;
                }
                if (backCount > 0) {
                    // When every entry matches the current URL, there is nothing different to
                    // return to: it does not navigate and returns false.
                    if (backCount != backForwardList.getSize()) {
                        webView.goBackOrForward(-backCount);
                        backUsed = true;
                    }
                }
                else {
                    // A backCount of 0 means the last entry's URL differs from getUrl(), so a
                    // plain one-step goBack is used.
                    webView.goBack();
                    backUsed = true;
                }
            }
        }
        
        return backUsed;
    }
    
    
    @SuppressLint("JavascriptInterface")
    private void injectAdInterface()
    {
        // Looks up the ad library classes by name at runtime and calls the static
        // getADJavaScriptInterface with the app context and a null second argument. The result is
        // exposed to page scripts as cpcAndroid. A failure of any of the four caught kinds is only
        // printed, and the page keeps loading without the interface.
        try {
            Class<?> ichrome = Class.forName("com.iclicash.advlib.__remote__.framework.Ch4omeFw.ICh4omeLike");
            Class<?> adbrowser = Class.forName("com.iclicash.advlib.ui.front.ADBrowser");
            Method func_getADJavaScriptInterface = adbrowser.getDeclaredMethod("getADJavaScriptInterface", Context.class, ichrome);
            Object ADInterface = func_getADJavaScriptInterface.invoke(null, QApp.get().getContext(), null);
            webView.addJavascriptInterface(ADInterface, "cpcAndroid");
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    
    // ===================webview 生命周期==================================
    
    
    @Override
    public void onDestroy()
    {
        // Unregisters the URL this fragment loaded, so UrlUtils no longer reports it as existing.
        if (UrlUtils.isUrlExists(currentUrl)) {
            UrlUtils.removeUrl(currentUrl);
        }
        if (webView != null) {
            // The view stops loading and is removed from its parent before destroy(), so it is
            // destroyed outside the view hierarchy.
            webView.stopLoading();
            ViewGroup parent = (ViewGroup)webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
                webView.removeAllViews();
            }
            webView.destroy();
            // This runs only when a web view existed to destroy.
            clearBrowserFrameCallback();
        }
        super.onDestroy();
    }
    
    @Override
    protected String getPageTitle()
    {
        
        return webView == null ? "" : webView.getTitle();
    }
    
    /**
     * Uses reflection to set BrowserFrame's static sConfigCallback to null, which drops that
     * static reference. If the class or field is absent on the running platform, the exceptions
     * are ignored.
     */
    private static void clearBrowserFrameCallback()
    {
        try {
            Class<?> cls = Class.forName("android.webkit.BrowserFrame");
            Field field = cls.getDeclaredField("sConfigCallback");
            if (field != null) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException ignored) {
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if(webView != null){
            webView.onResume();
            // resumeTimers acts on every web view in the process and undoes the pauseTimers call
            // from onPause.
            webView.resumeTimers();
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        long onPauseTime = SystemClock.elapsedRealtime();
        if(webView != null){
            webView.onPause();
        }
        // The inherited startTime is measured in elapsedRealtime, like onPauseTime. The global
        // pauseTimers call happens only when more than 600 ms have passed; for example, a pause
        // 400 ms after startTime calls only webView.onPause().
        long duration = onPauseTime - startTime;
        if(webView != null && duration > 600){
            webView.pauseTimers();
        }
    }
}
