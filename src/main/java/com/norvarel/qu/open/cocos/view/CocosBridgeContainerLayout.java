/*
 * A BiddingAdHolderView subclass that forwards callHandler to a CallJSHandler supplied through
 * setHandler. Its three constructors only pass through to the parent. While no handler is set,
 * calls are dropped without error.
 */
package com.norvarel.qu.open.cocos.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.norvarel.bridge.function.ad.BiddingAdHolderView;

/**
 * 负责与 cocos h5 对接调用交互
 */
public class CocosBridgeContainerLayout extends BiddingAdHolderView {

    public CocosBridgeContainerLayout(@NonNull Context context) {
        super(context);
    }

    public CocosBridgeContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CocosBridgeContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public interface CallJSHandler {
        void callHandler(String method, Object[] args);
    }

    /**
     * Null until setHandler is called; setting null again turns forwarding off.
     */
    private CallJSHandler handler;

    public void setHandler(CallJSHandler handler) {
        this.handler = handler;
    }

    @Override
    public void callHandler(String method, Object[] args) {
        if (handler != null) {
            handler.callHandler(method, args);
        }
    }
}
