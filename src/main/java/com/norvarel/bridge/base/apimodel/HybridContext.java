package com.norvarel.bridge.base.apimodel;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Where a JS API call comes from: the web view (or view) of the page, its context and the
 * activity that shows it. By default all of them are taken from {@link #mWebView}.
 */
public class HybridContext {

    public View mWebView;

    public Context getContext() {
        return mWebView == null ? null : mWebView.getContext();
    }

    /**
     * The activity the web view's context belongs to, or null when it belongs to none.
     */
    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public View getWebView() {
        return mWebView;
    }
}
