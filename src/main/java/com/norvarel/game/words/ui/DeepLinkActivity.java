/*
 * Receives a deep-link intent, sends its URI on to the app's pages, and finishes in a finally
 * block whatever happens. A fresh task root that was not brought to front opens the launch page
 * with the link as schemaUri. In other cases the launch page opens only if this is the task root,
 * and the link is routed here. routeDeepLink cuts the known scheme prefix off to get a router
 * path, then shows login, opens an app web page, or builds a router call with the query
 * parameters.
 */
package com.norvarel.game.words.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.norvarel.bridge.base.model.ApiRequest;
import com.norvarel.bridge.web.WebViewBridge;
import com.norvarel.framework.http.napi.HttpManager;
import com.norvarel.framework.router.IRouter;
import com.norvarel.framework.router.Router;
import com.norvarel.game.common.scheme.Schemes;
import com.norvarel.game.words.listeners.BasePresenter;
import com.norvarel.game.words.request.GameHttp;
import com.norvarel.open.biz.login.ui.LoginRouter;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.qu.open.Const;

public class DeepLinkActivity extends BaseActivity {

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null when the intent has no data URI. The launch page then gets a null schemaUri.
        String url = null;

        if(getIntent() != null && getIntent().getData() != null){
            url = getIntent().getData().toString();
        }

        try {
            // A root activity without FLAG_ACTIVITY_BROUGHT_TO_FRONT leaves link handling to the
            // launch page.
            if (isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
                launchRouterPage(this, url, "");
            } else {
                // A root activity that was brought to front still opens the launch page first,
                // then routes the link as well.
                if (isTaskRoot()) {
                    launchRouterPage(this, url, "");
                }
                if (!TextUtils.isEmpty(url)) {
                    routeDeepLink(this, url);
                }
            }
        } catch (Throwable e) {
            // Any throwable, such as a routing failure, is only printed. The finally block still
            // closes this activity.
            e.printStackTrace();
        }finally {
            finish();
        }
    }

    @Override protected BasePresenter createPresenter() {
        return null;
    }

    @Override protected void setupViews() {

    }

    /**
     * Both callers here pass an empty tabName.
     */
    private static void launchRouterPage(Context context, String launchUrl, String tabName) {
        Router.build("/Game/LaunchActivity")
                .with("schemaUri", launchUrl)
                .with("tabName", tabName)
                .go(context);

    }


    /**
     * deepLink must not be null. A prefix is cut only when the link contains a known scheme, and
     * the cut assumes the link starts with it. For example, with scheme S, the link
     * S/Game/Foo?a=1&b gives the path /Game/Foo and router extras a="1" and b="". A link with
     * neither scheme is used whole as the path.
     */
    public static void routeDeepLink(Context context, String deepLink) {
        String path = deepLink;
        //去掉scheme,host部分
        if (deepLink.contains(Schemes.gappOpenScheme(context))) {
            int queryIndex = deepLink.contains("?") ? deepLink.indexOf("?") : deepLink.length();
            path = deepLink.substring(Schemes.gappOpenScheme(context).length(), queryIndex);
        } else if (deepLink.contains(Schemes.qruntimeScheme(context))) {
            int queryIndex = deepLink.contains("?") ? deepLink.indexOf("?") : deepLink.length();
            path = deepLink.substring(Schemes.qruntimeScheme(context).length(), queryIndex);
        }


        // Already logged-in users get nothing from a login link.
        if (path.equals("/User/LoginActivity")) {
            if (!UserSession.isLoggedIn()) {
                LoginRouter.showLogin(context);
            }
        }else if(path.equals("/Game/WebViewActivity")){
            // Takes everything after the first '?' and removes every "webview_url=" in it. With no
            // '?', indexOf gives -1 and +1 makes 0, so the whole link is used. A URL that is not
            // an app page is dropped without notice.
            String webViewUrl = deepLink.substring(deepLink.indexOf("?") + 1).replace("webview_url=", "");
            if (isAppPage(webViewUrl)) {
                ApiRequest.WebViewOptions options = new ApiRequest.WebViewOptions();
                options.url = webViewUrl;
                WebViewBridge.openWebView(context, options);
            }
        } else {
            IRouter router = Router.build(path);
            if (deepLink.contains("?")) {
                //获取参数
                for (String s : deepLink
                        .substring(deepLink.indexOf("?") + 1)
                        .split("&")) {
                    // The limit of 2 keeps any '=' inside the value. A pair without '=' gets an
                    // empty value.
                    String[] split = s.split("=", 2);
                    String value = split.length > 1 ? split[1] : "";
                    // The WEBVIEW_URL parameter is forwarded only if it points to the app's
                    // server. Other keys are always forwarded.
                    if (!Const.WEBVIEW_URL.equals(split[0]) || isAppPage(value)) {
                        router.with(split[0], value);
                    }
                }
            }
            router.go(context);
        }
    }

    /**
     * A link's page opens in the app's bridge-enabled web views only when it is on the app's own
     * server: same scheme, host and port.
     */
    private static boolean isAppPage(String url) {
        // A plain prefix test against the resolved host URL.
        return url.startsWith(HttpManager.resolveUrl(GameHttp.HOST));
    }

    /**
     * Returns the application context, not this activity.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }
}
