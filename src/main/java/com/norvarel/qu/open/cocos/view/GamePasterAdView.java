/*
 * A FrameLayout that meets IBiddingAdWebView without any script support. getWebHolder returns the
 * layout itself as the holder. addJavascriptObject, evaluateJavascript and callHandler are empty,
 * so registered objects, scripts and handler calls have no effect.
 */
package com.norvarel.qu.open.cocos.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norvarel.bridge.function.ad.IBiddingAdWebView;

public class GamePasterAdView extends FrameLayout implements IBiddingAdWebView {

    public GamePasterAdView(@NonNull Context context) {
        super(context);
    }

    public GamePasterAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GamePasterAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from Lollipop, hence the API
     * requirement.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GamePasterAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public ViewGroup getWebHolder() {
        return this;
    }

    @Override
    public void addJavascriptObject(Object object, String namespace) {

    }

    @Override
    public void evaluateJavascript(String script) {

    }

    @Override
    public void callHandler(String method, Object[] args) {

    }
}
