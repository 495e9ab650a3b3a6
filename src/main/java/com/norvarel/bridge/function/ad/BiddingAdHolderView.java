package com.norvarel.bridge.function.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container that holds a bidding ad over a page; the ad's events go to the page through
 * {@link #callHandler(String, Object[])}.
 */
public abstract class BiddingAdHolderView extends FrameLayout {

    public BiddingAdHolderView(@NonNull Context context) {
        super(context);
    }

    public BiddingAdHolderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BiddingAdHolderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calls the page's handler of that name with the arguments.
     */
    public abstract void callHandler(String method, Object[] args);
}
