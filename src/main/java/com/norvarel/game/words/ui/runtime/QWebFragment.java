package com.norvarel.game.words.ui.runtime;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.norvarel.game.words.R;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.QAppWebView;
import com.norvarel.qu.open.single.stack.StackManager;

/**
 * A runtime page fragment whose launch parameters come from its arguments or, failing those, from
 * its activity's intent. The page is put on the {@link StackManager} unless disable_stack is set.
 */
public class QWebFragment extends AbstractWebViewFragment {

    private QAppWebView createdWebView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getBoolParam("disable_stack", false)) {
            StackManager.addTask(getClass(), getActivity());
        }
    }

    @Override
    protected int getLayoutRes() {
        return getLayoutId();
    }

    protected int getLayoutId() {
        return R.layout.q_activity_abstract_webview;
    }

    /**
     * The page's address; null when the fragment builds its page itself.
     */
    protected String getPageUrl() {
        return getParam(Const.WEBVIEW_URL);
    }

    @Override
    protected String getUrlFromIntent() {
        url = getPageUrl();
        return url;
    }

    /**
     * Loads the page; fragments that build their page themselves override it.
     */
    protected void loadGame() {
        loadPage();
    }

    /**
     * A launch parameter as text, or null when it is not given.
     */
    public String getParam(String key) {
        return getParam(this, key);
    }

    /**
     * "true" or "1" is true, "false" or "0" false, anything else the default.
     */
    public boolean getBoolParam(String key, boolean defaultValue) {
        String value = getParam(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * A new web view laid at the back of the page, replacing (and destroying) the one made
     * before; its page events come to this fragment.
     */
    protected QAppWebView createWebView() {
        // The page's root view: a subclass may give getView() another meaning (ICocosContext).
        ViewGroup root = getRootView();
        if (createdWebView != null) {
            root.removeView(createdWebView);
            createdWebView.destroy();
        }
        createdWebView = new QAppWebView(getActivity());
        createdWebView.setPageLifeCycleListener(this);
        createdWebView.setWebChromeClientListener(this);
        root.addView(createdWebView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return createdWebView;
    }

    /**
     * The page's title bar.
     */
    protected View getBarView() {
        return getToolbarLayout();
    }

    /**
     * Closes the screen that shows the game.
     */
    protected void closeGame() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The host received a new intent for this page.
     */
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (createdWebView != null) {
            createdWebView.destroy();
            createdWebView = null;
        }
    }
}
