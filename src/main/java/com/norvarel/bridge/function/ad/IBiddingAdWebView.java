package com.norvarel.bridge.function.ad;

import android.view.ViewGroup;

import com.norvarel.bridge.base.commoninterface.IWebView;

/**
 * A page that shows bidding ads; the ads are laid into its web holder.
 */
public interface IBiddingAdWebView extends IWebView {

    ViewGroup getWebHolder();
}
