/*
 * Lets a game page reach the app's JS APIs by name. call splits the dotted name, asks
 * JSApiResolver for the handler and gives it this screen's context. It then reads data and the
 * callback name from the JSON argument and calls the handler by reflection. Synchronous results go
 * back as the return value. Asynchronous results go back later through PageCompletion, which runs
 * script on the web view. Every answer is a ResponseItem turned into JSON.
 */
package com.norvarel.qu.open.single.bridge;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.norvarel.bridge.base.JSApiResolver;
import com.norvarel.bridge.base.apimodel.AbstractApiHandler;
import com.norvarel.bridge.base.apimodel.CompletionHandler;
import com.norvarel.bridge.base.apimodel.HybridContext;
import com.norvarel.bridge.base.apimodel.ResponseItem;
import com.norvarel.bridge.base.commoninterface.IWebView;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.platform.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * The object a game page calls to reach the app's JS APIs. The page calls
 * {@code window[getBridgeName()].call("namespace.method", JSON.stringify({data: ..., _dscbstub: "cb"}))};
 * a synchronous API answers in the returned JSON, an asynchronous one later through the page's
 * function window[cb], which is deleted after the final answer.
 */
public class GameBridge {

    private static final String TAG = "GameBridge";
    private static final String BRIDGE_NAME = "_dsbridge";

    private final IWebView webView;
    private final HybridContext hybridContext;

    public GameBridge(final Activity activity, final IWebView webView) {
        this.webView = webView;
        this.hybridContext = new HybridContext() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public Activity getActivity() {
                return activity;
            }
        };
        // The hybrid context gets the web view only when the bridge's IWebView is also an Android
        // View.
        if (webView instanceof View) {
            this.hybridContext.mWebView = (View) webView;
        }
    }

    /**
     * The name the page finds this object under.
     */
    public String getBridgeName() {
        return BRIDGE_NAME;
    }

    @JavascriptInterface
    public String call(String methodName, String argStr) {
        String name = methodName == null ? "" : methodName.trim();
        // The method is the text after the last dot: "device.getInfo" gives namespace "device" and
        // method "getInfo". A name with no dot gives namespace "" and the whole name as the
        // method.
        int pos = name.lastIndexOf('.');
        String namespace = pos == -1 ? "" : name.substring(0, pos);
        String method = name.substring(pos + 1);

        Object api = JSApiResolver.getApiObj(namespace, method);
        if (!(api instanceof AbstractApiHandler)) {
            Logger.error(TAG, "no JS API " + name);
            return resp(-1, "no JS API " + name, null);
        }
        ((AbstractApiHandler) api).setHybridContext(hybridContext);

        Object data = null;
        String callback = null;
        if (!TextUtils.isEmpty(argStr)) {
            try {
                JSONObject args = new JSONObject(argStr);
                data = args.opt("data");
                // Without a _dscbstub key the callback stays null, and PageCompletion then sends
                // nothing.
                callback = args.optString("_dscbstub", null);
            } catch (JSONException e) {
                return resp(-1, "the argument of " + name + " must be a JSON object", null);
            }
        }

        try {
            // The asynchronous form (data, CompletionHandler) is tried first, so a handler with
            // both forms is always called asynchronously. The page gets an empty success at once
            // and the real answer later.
            Method async = findMethod(api, method, Object.class, CompletionHandler.class);
            if (async != null) {
                async.invoke(api, data, new PageCompletion(callback));
                return resp(0, "", null);
            }
            // When neither form exists, sync is null and the call below throws inside the try, so
            // the page gets errcode -1.
            Method sync = findMethod(api, method, Object.class);
            return resp(0, "", sync.invoke(api, data));
        } catch (Exception e) {
            Logger.error(TAG, "JS API " + name + " failed: " + e);
            return resp(-1, "JS API " + name + " failed", null);
        }
    }

    private static Method findMethod(Object api, String name, Class<?>... types) {
        try {
            return api.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Each answer carries two sets of fields: errcode, errmsg and payload, and also code, msg and
     * data. On success code is 1 and errcode 0, and on failure code is 0 and errcode -1.
     */
    private static String resp(int errcode, String errmsg, Object payload) {
        ResponseItem item = new ResponseItem();
        item.errcode = errcode;
        item.errmsg = errmsg;
        item.payload = payload;
        item.code = errcode == 0 ? 1 : 0;
        item.msg = errmsg;
        item.data = payload;
        return JSONUtils.toJSON(item);
    }

    /**
     * Sends an asynchronous answer to the page's callback function.
     */
    private class PageCompletion implements CompletionHandler {
        private final String callback;

        PageCompletion(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object value) {
            if (TextUtils.isEmpty(callback)) {
                return;
            }
            String json;
            if (value == null) {
                json = "null";
            } else if (value instanceof String) {
                // A string that parses as a JSON object is passed through as an object, and any
                // other string is quoted: "ok" reaches the page as the string literal "ok".
                json = isJsonObject((String) value) ? (String) value : JSONObject.quote((String) value);
            } else {
                json = JSONUtils.toJSON(value);
            }
            String fn = "window[" + JSONObject.quote(callback) + "]";
            // The script calls window[cb] only if it still exists and deletes it right after. A
            // second complete for the same callback therefore finds nothing to call.
            webView.evaluateJavascript("(function(){var f=" + fn + ";if(f){f(" + json + ");delete " + fn + ";}})()");
        }

        @Override
        public void complete() {
            complete(null);
        }

        private boolean isJsonObject(String text) {
            try {
                new JSONObject(text);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }
}
