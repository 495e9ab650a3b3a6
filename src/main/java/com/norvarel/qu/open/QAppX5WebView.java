/*
 * Wraps the SDK's WebView for the runtime's pages. init() turns on JavaScript and DOM storage and
 * installs a client and a chrome client. These forward page start, finish, error, URL overrides,
 * progress and title to whichever listeners are set, so listeners can be set or replaced after
 * construction. Native-to-page calls go through callHandler, which numbers each call with callId,
 * wraps it in a CallInfo JSON and runs window._handleMessageFromNative. runScript moves every
 * script evaluation onto the main thread.
 */
package com.norvarel.qu.open;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.AttributeSet;

import com.norvarel.qu.open.cocos.data.CallInfo;
import com.norvarel.qu.open.utlis.UrlUtils;
import com.norvarel.qu.open.web.bridge.basic.OnReturnValue;
import com.norvarel.qu.open.web.qruntime.interfaces.IPageLifeCycleListener;
import com.norvarel.qu.open.web.qruntime.interfaces.IWebChromeClientListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The runtime's web view on the X5 engine; the same events and page calls as {@link QAppWebView}.
 */
public class QAppX5WebView extends WebView implements IAppWebView {

    /**
     * Read at each event rather than captured in init(), so a null listener just drops that event.
     */
    private IPageLifeCycleListener pageLifeCycleListener;
    private IWebChromeClientListener webChromeClientListener;
    /**
     * Incremented before each call, so the first callbackId sent is 1; it is never reset during
     * the view's lifetime.
     */
    private int callId = 0;

    public QAppX5WebView(Context context) {
        super(context);
        init();
    }

    public QAppX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QAppX5WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from all three constructors, so every way the view is created or inflated gets the
     * same settings and clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (pageLifeCycleListener != null) {
                    pageLifeCycleListener.pageStart(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pageLifeCycleListener != null) {
                    pageLifeCycleListener.pageFinish(view, url);
                }
            }

            // Only the description reaches the listener; the error code and the failing URL are
            // dropped.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (pageLifeCycleListener != null) {
                    pageLifeCycleListener.pageError(view, description);
                }
            }

            // Without a listener this returns false, so the web view loads the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return pageLifeCycleListener != null && pageLifeCycleListener.shouldOverrideUrlLoading(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (webChromeClientListener != null) {
                    webChromeClientListener.onProgressChanged(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (webChromeClientListener != null) {
                    webChromeClientListener.onTitleChanged(title);
                }
            }
        });
    }

    public void setPageLifeCycleListener(IPageLifeCycleListener listener) {
        this.pageLifeCycleListener = listener;
    }

    public void setWebChromeClientListener(IWebChromeClientListener listener) {
        this.webChromeClientListener = listener;
    }

    /**
     * Each URL given here is passed to UrlUtils.addUrl before the load starts.
     */
    @Override
    public void loadUrl(String url) {
        UrlUtils.addUrl(url);
        super.loadUrl(url);
    }

    @Override
    public void callHandler(String method, Object[] args) {
        callHandler(method, args, null);
    }

    public void callHandler(String method, OnReturnValue handler) {
        callHandler(method, null, handler);
    }

    /**
     * For example, callHandler("getUser", null) as the first call runs
     * window._handleMessageFromNative({"method":"getUser","callbackId":1,"data":"[]"}). With no
     * handler no ValueCallback is made and the script's result is discarded; otherwise the result
     * string of the expression goes to handler.onValue.
     */
    private void callHandler(String method, Object[] args, final OnReturnValue handler) {
        String script = "window._handleMessageFromNative(" + new CallInfo(method, ++callId, args) + ")";
        runScript(script, handler == null ? null : new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                handler.onValue(value);
            }
        });
    }

    /**
     * The object's methods marked @JavascriptInterface become callable from the page under the
     * namespace.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptObject(Object object, String namespace) {
        addJavascriptInterface(object, namespace);
    }

    @Override
    public void evaluateJavascript(String script) {
        runScript(script, null);
    }

    /**
     * evaluateJavascript has to run on the main thread; off it the call is posted to the view's
     * queue, so the script runs later and the callback, if any, fires after this method has
     * returned.
     */
    private void runScript(final String script, final ValueCallback<String> callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, callback);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, callback);
                }
            });
        }
    }
}
