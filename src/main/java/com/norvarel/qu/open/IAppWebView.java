package com.norvarel.qu.open;

import com.norvarel.bridge.base.commoninterface.IWebView;
import com.norvarel.qu.open.web.qruntime.interfaces.IPageLifeCycleListener;
import com.norvarel.qu.open.web.qruntime.interfaces.IWebChromeClientListener;

/**
 * What the game page screens call on their web view, the system one ({@link QAppWebView}) or the
 * X5 one ({@link QAppX5WebView}); both web view classes already have these members.
 */
public interface IAppWebView extends IWebView {

    void setPageLifeCycleListener(IPageLifeCycleListener listener);

    void setWebChromeClientListener(IWebChromeClientListener listener);

    void loadUrl(String url);

    boolean canGoBack();

    void goBack();

    void onResume();

    void onPause();

    void stopLoading();

    void destroy();
}
