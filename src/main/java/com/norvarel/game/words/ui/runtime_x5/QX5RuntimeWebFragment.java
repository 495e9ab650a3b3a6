package com.norvarel.game.words.ui.runtime_x5;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norvarel.game.words.R;
import com.norvarel.game.words.ui.BaseFragment;
import com.norvarel.game.words.ui.runtime.QBaseFragment;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.QAppX5WebView;
import com.norvarel.qu.open.single.bridge.GameBridge;
import com.norvarel.qu.open.utlis.UrlUtils;
import com.norvarel.qu.open.view.GameErrorView;
import com.norvarel.qu.open.web.qruntime.interfaces.IPageLifeCycleListener;
import com.norvarel.qu.open.web.qruntime.interfaces.IWebChromeClientListener;

/**
 * A game page on the X5 web view, shown in a tab: it loads the webview_url parameter, gives the
 * page the game bridge and shows an error page with a refresh button when loading fails. Its
 * layout holds the banner container game_ad_banner.
 */
public class QX5RuntimeWebFragment extends BaseFragment implements IPageLifeCycleListener, IWebChromeClientListener {

    private static final String TAG = "QX5RuntimeWebFragment";

    private QAppX5WebView webView;
    private ProgressBar progressBar;
    private GameErrorView errorView;
    private String pageUrl;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.q_x5_runtime_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.q_web_view);
        progressBar = view.findViewById(R.id.pb_web_progress);
        errorView = view.findViewById(R.id.game_error_view);

        GameBridge bridge = new GameBridge(getActivity(), webView);
        webView.addJavascriptInterface(bridge, bridge.getBridgeName());
        webView.setPageLifeCycleListener(this);
        webView.setWebChromeClientListener(this);
        errorView.setListener(new GameErrorView.ErrorClickListener() {
            @Override
            public void onRefreshClick() {
                webView.reload();
            }
        });

        pageUrl = getParam(Const.WEBVIEW_URL);
        if (!TextUtils.isEmpty(pageUrl)) {
            webView.loadUrl(pageUrl);
        }
    }

    /**
     * A launch parameter from the arguments or, failing those, from the activity's intent; as
     * text, or null when it is not given.
     */
    public String getParam(String key) {
        return QBaseFragment.getParam(this, key);
    }

    public QAppX5WebView getWebView() {
        return webView;
    }

    /**
     * The page started loading.
     */
    protected void onPageLoadStart() {
    }

    /**
     * The host received a new intent for this page; the base page keeps its address.
     */
    public void onNewUrl(Intent intent) {
    }

    /**
     * Back steps back in the page's history; true when it did.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected String getPageTitle() {
        return webView == null ? "" : webView.getTitle();
    }

    @Override
    public boolean onBackKey(int keyCode, KeyEvent keyEvent) {
        return handleKeyEvent(keyCode, keyEvent);
    }

    @Override
    public void handleIntent(Intent intent) {
        onNewUrl(intent);
    }

    /**
     * A hidden tab's page is paused.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (webView != null) {
            if (visible) {
                webView.onResume();
            } else {
                webView.onPause();
            }
        }
    }

    @Override
    public void pageStart(View view, String url, Bitmap favicon) {
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        onPageLoadStart();
    }

    @Override
    public void pageFinish(View view, String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void pageError(View view, String description) {
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Addresses other than http(s) open in the app that handles them.
     */
    @Override
    public boolean shouldOverrideUrlLoading(View view, String url) {
        return UrlUtils.openInOtherApp(getActivity(), TAG, url);
    }

    @Override
    public void onTitleChanged(String title) {
    }

    @Override
    public void onProgressChanged(int newProgress) {
        progressBar.setProgress(newProgress);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (UrlUtils.isUrlExists(pageUrl)) {
            UrlUtils.removeUrl(pageUrl);
        }
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }
}
