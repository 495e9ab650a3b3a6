package com.norvarel.qu.open;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import com.norvarel.open.qbase.qapp.QAppBridge;

/**
 * The H5 game runtime of the app. fastInit makes it usable (context and the host's bridge, which
 * answers the runtime's login, token and encryption calls); lateInit warms the web engine's cookie
 * store, which the games' sessions need, and may run on a pool thread. init does both.
 */
public class QApp {
    private static volatile QApp instance;
    private static volatile String packageNameForInno;

    private final Application application;
    private final QAppBridge bridge;
    private final String autoRecycle;

    private QApp(Application application, QAppBridge bridge, String autoRecycle) {
        this.application = application;
        this.bridge = bridge;
        this.autoRecycle = autoRecycle;
    }

    public static void init(Application application, QAppBridge bridge, String autoRecycle) {
        fastInit(application, bridge, autoRecycle);
        lateInit(application);
    }

    public static void fastInit(Application application, QAppBridge bridge, String autoRecycle) {
        instance = new QApp(application, bridge, autoRecycle);
    }

    public static void lateInit(Application application) {
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * The package name the runtime reports to the Inno security SDK.
     */
    public static void setPackageNameForInno(String packageName) {
        packageNameForInno = packageName;
    }

    public static String getPackageNameForInno() {
        return packageNameForInno;
    }

    public static QApp get() {
        return instance;
    }

    public Context getContext() {
        return application;
    }

    public IH5LocaleBridge getLocaleBridge() {
        return bridge;
    }
}
