package com.norvarel.qu.open.web.qruntime.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.norvarel.qu.open.cocos.data.CallInfo;

/**
 * The web view of the game board shown over a Cocos game. callHandler sends an event to the page
 * through window._handleMessageFromNative, the entry point of the page's bridge.
 */
public class QWebView extends WebView {
    private int callID = 0;

    public QWebView(Context context) {
        super(context);
        init();
    }

    public QWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
    }

    public synchronized void callHandler(String method, Object[] args) {
        CallInfo callInfo = new CallInfo(method, ++callID, args);
        evaluateJavascript(String.format("window._handleMessageFromNative(%s)", callInfo.toString()), null);
    }
}
