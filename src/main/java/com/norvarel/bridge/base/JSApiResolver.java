package com.norvarel.bridge.base;

import com.norvarel.bridge.base.apimodel.AbstractApiHandler;
import com.norvarel.bridge.base.apimodel.CompletionHandler;
import com.norvarel.bridge.base.apimodel.JavascriptApi;
import com.norvarel.bridge.base.commoninterface.IWebView;
import com.norvarel.game.words.apis.DotApi;
import com.norvarel.game.words.apis.PangolinAdApi;
import com.norvarel.game.words.apis.SplashViewApi;
import com.norvarel.platform.log.Logger;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table of the app's JS APIs: each namespace is served by one {@link AbstractApiHandler}
 * class, and a call "namespace.method" reaches the handler's {@link JavascriptApi} method of
 * that name.
 */
public class JSApiResolver {

    private static final String TAG = "JSApiResolver";

    private static final Map<String, Class<? extends AbstractApiHandler>> APIS = new LinkedHashMap<>();

    static {
        // The app's APIs: red dots, Pangolin ads and the splash view.
        APIS.put("dot", DotApi.class);
        APIS.put("ad", PangolinAdApi.class);
        APIS.put("splash", SplashViewApi.class);
    }

    /**
     * Adds one handler of every namespace to the page.
     */
    public static void init(IWebView webView) {
        for (Map.Entry<String, Class<? extends AbstractApiHandler>> entry : APIS.entrySet()) {
            AbstractApiHandler handler = newHandler(entry.getValue());
            if (handler != null) {
                webView.addJavascriptObject(handler, entry.getKey());
            }
        }
    }

    /**
     * A new handler of the namespace when it has the method, else null. methodName may be the
     * method's own name or the full "namespace.method".
     */
    public static Object getApiObj(String namespace, String methodName) {
        Class<? extends AbstractApiHandler> cls = APIS.get(namespace);
        if (cls == null || findMethod(cls, shortName(methodName)) == null) {
            return null;
        }
        return newHandler(cls);
    }

    /**
     * Whether "namespace.method" names a JS API method of the table.
     */
    public static boolean hasMethod(String fullName) {
        if (fullName == null) {
            return false;
        }
        int pos = fullName.lastIndexOf('.');
        String namespace = pos == -1 ? "" : fullName.substring(0, pos);
        Class<? extends AbstractApiHandler> cls = APIS.get(namespace);
        return cls != null && findMethod(cls, fullName.substring(pos + 1)) != null;
    }

    private static String shortName(String methodName) {
        if (methodName == null) {
            return null;
        }
        int pos = methodName.lastIndexOf('.');
        return pos == -1 ? methodName : methodName.substring(pos + 1);
    }

    private static Method findMethod(Class<?> cls, String name) {
        if (name == null) {
            return null;
        }
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && method.getAnnotation(JavascriptApi.class) != null) {
                Class<?>[] types = method.getParameterTypes();
                boolean async = types.length == 2 && types[0] == Object.class && types[1] == CompletionHandler.class;
                boolean sync = types.length == 1 && types[0] == Object.class;
                if (async || sync) {
                    return method;
                }
            }
        }
        return null;
    }

    private static AbstractApiHandler newHandler(Class<? extends AbstractApiHandler> cls) {
        try {
            return cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            Logger.error(TAG, "cannot create " + cls.getName() + ": " + e);
            return null;
        }
    }
}
