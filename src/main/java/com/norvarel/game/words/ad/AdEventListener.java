package com.norvarel.game.words.ad;

import android.view.ViewGroup;

/**
 * The events of one Pangolin ad, by ad type, and where a banner is shown.
 */
public interface AdEventListener {

    void onAdShown(String adType);

    void onAdClicked(String adType);

    void onAdLoaded(String adType);

    /**
     * reward is true when a rewarded video was watched to its end.
     */
    void onAdClosed(String adType, boolean reward);

    void onAdError(String adType, int code, String msg);

    /**
     * The container a banner is laid into.
     */
    ViewGroup getAdContainer();
}
