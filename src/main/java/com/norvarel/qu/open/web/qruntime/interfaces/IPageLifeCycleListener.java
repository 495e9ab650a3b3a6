package com.norvarel.qu.open.web.qruntime.interfaces;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The page loading events of a web view.
 */
public interface IPageLifeCycleListener {

    /**
     * The main page failed to load; description tells why.
     */
    void pageError(View view, String description);

    void pageFinish(View view, String url);

    void pageStart(View view, String url, Bitmap favicon);

    /**
     * True when the listener handled the address itself, so the web view does not load it.
     */
    boolean shouldOverrideUrlLoading(View view, String url);
}
