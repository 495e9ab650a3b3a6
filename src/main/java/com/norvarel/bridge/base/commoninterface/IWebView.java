package com.norvarel.bridge.base.commoninterface;

import android.content.Context;

/**
 * A page that JS APIs talk to: a web view, or the Cocos game's command channel.
 */
public interface IWebView {

    /**
     * Makes the object's JS methods reachable from the page under the namespace.
     */
    void addJavascriptObject(Object object, String namespace);

    Context getContext();

    void evaluateJavascript(String script);

    /**
     * Calls the page's handler of that name with the arguments.
     */
    void callHandler(String method, Object[] args);
}
