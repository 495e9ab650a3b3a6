package com.norvarel.bridge.function.ad;

import android.view.ViewGroup;

/**
 * A page host that shows CPC native (video) ads and passes their results to the page.
 */
public interface ICpcNativeAdInteractionActivity {

    /**
     * The rewarded video was watched to the end.
     */
    void onVideoComplete();

    /**
     * The rewarded video was left before its end.
     */
    void onExitWhenVideoNotComplete();

    void onAdLoadResult(int adCode, int adType);

    /**
     * The view the ad is laid over.
     */
    ViewGroup getRootView();
}
