package com.norvarel.bridge.web;

import android.content.Context;

import com.norvarel.bridge.base.model.ApiRequest;
import com.norvarel.framework.router.Router;
import com.norvarel.qu.open.Const;

/**
 * Opens pages in the app's web screen.
 */
public class WebViewBridge {

    /**
     * The router path of the web screen.
     */
    private static final String WEB_VIEW_PATH = "/Game/WebViewActivity";

    public static void openWebView(Context context, ApiRequest.WebViewOptions options) {
        Router.build(WEB_VIEW_PATH).with(Const.WEBVIEW_URL, options.url).go(context);
    }
}
