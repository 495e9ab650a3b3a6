/*
 * Builds and sends the login server's requests. Every request starts from one shared parameter map
 * (app id, optional app key, os, version code, device code, tkid), built once by baseParams() from
 * the application context that init() stores, so init must run first; each public method calls it
 * itself. Login answers are parsed with USER_RESULT and handed on whatever their code, while
 * logout checks for code 0 and clears UserSession itself. The host and the transport come from the
 * LoginService found through ServiceLocator on every call.
 */
package com.norvarel.open.biz.login;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.gson.reflect.TypeToken;
import com.inno.innosdk.pb.InnoMain;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.framework.core.thread.ThreadPool;
import com.norvarel.framework.core.utils.AppUtils;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.biz.login.callback.LoginCallback;
import com.norvarel.open.biz.login.callback.RequestCallback;
import com.norvarel.open.biz.login.config.LoginConfig;
import com.norvarel.open.biz.login.repository.LoginResult;
import com.norvarel.open.biz.login.service.LoginService;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.config.AppConfig;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs the user in through the login server, with the registered LoginService as transport:
 * silently (a device already known to the server), as a guest, or through a sign-in service.
 * The answers are LoginResult JSON with the user as data; a body that does not parse gives a null
 * result.
 */
public class LoginManager {
    private static final String HOST_TEST = "https://login-test.example/";
    private static final String HOST = "https://login.example/";
    private static final String PATH_SILENT = "v1/login/silent";
    private static final String PATH_GUEST = "v1/login/guest";
    private static final String PATH_SIGN_IN = "v1/login/signin";
    private static final String PATH_LOGOUT = "v1/logout";

    private static final LoginManager INSTANCE = new LoginManager();

    /**
     * Non-null once init has run; baseParams() reads it for the device code and tkid.
     */
    private Context appContext;
    /**
     * Built lazily and then reused; every request copies it into a fresh map, so the per-request
     * extras never end up in it.
     */
    private Map<String, String> baseParams;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context and prepares the device parameters every login request
     * carries: at once with the cold-start switch on, else on the pool. Later calls do nothing.
     */
    public void init(Context context) {
        // Only the first caller gets past here. Later callers return even while the first one's
        // parameter build is still under way, which is harmless because baseParams() is
        // synchronized and builds the map just once.
        synchronized (this) {
            if (appContext != null) {
                return;
            }
            appContext = context.getApplicationContext();
        }
        // Either way the map is built once. The pool path only moves the device lookups off the
        // calling thread, and a login that arrives first builds the map itself under the lock.
        if (LoginConfig.getInstance().isColdStartSwitch()) {
            baseParams();
        } else {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    baseParams();
                }
            });
        }
    }

    public void silentLogin(FragmentActivity activity, RequestCallback<LoginResult<UserModel>> callback) {
        init(activity);
        Map<String, String> params = new HashMap<>();
        // Sends the token of the stored session; a null token is still put, since HashMap accepts
        // null values.
        params.put("token", UserSession.getToken());
        login(PATH_SILENT, params, callback);
    }

    public void guestLogin(FragmentActivity activity, RequestCallback<LoginResult<UserModel>> callback) {
        init(activity);
        login(PATH_GUEST, new HashMap<String, String>(), callback);
    }

    /**
     * Sign-in through a sign-in service of the given type (e.g. "wechat_login").
     */
    public void signIn(Context context, String loginType, RequestCallback<LoginResult<UserModel>> callback) {
        init(context);
        Map<String, String> params = new HashMap<>();
        params.put("login_type", loginType);
        login(PATH_SIGN_IN, params, callback);
    }

    /**
     * Ends the session of the token on the server; a success answer (code 0) also clears the
     * local session.
     */
    public void logout(Context context, String token, final LoginCallback<LoginResult> callback) {
        init(context);
        // Copied so the token does not end up in the shared base map.
        Map<String, String> params = new HashMap<>(baseParams());
        params.put("token", token);
        service().request(url(PATH_LOGOUT), params, "logout", new LoginCallback<String>() {
            @Override
            public void onSuccess(String body) {
                LoginResult result = JSONUtils.toObj(body, LoginResult.class);
                // A body that fails to parse (null) counts as refused, like any non-zero code. The
                // session is cleared before the caller hears of success, so by then the caller
                // already sees no user.
                if (result != null && result.code == 0) {
                    UserSession.setUser(null);
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(new IllegalStateException("logout refused: " + body));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                callback.onFailure(e);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    private void login(String path, Map<String, String> extra, final RequestCallback<LoginResult<UserModel>> callback) {
        // Extras are put last, so a key present in both maps takes the extra value; e.g. a silent
        // login sends the base keys plus token.
        Map<String, String> params = new HashMap<>(baseParams());
        params.putAll(extra);
        // The path doubles as the request tag.
        service().request(url(path), params, path, new LoginCallback<String>() {
            @Override
            public void onSuccess(String body) {
                // The parsed result goes on as is, even when it is null or has a non-zero code;
                // callers must check code and data themselves, as LoginActivity does.
                LoginResult<UserModel> result = JSONUtils.toObjByType(body, USER_RESULT);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable e) {
                callback.onFailed(e);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    private LoginService service() {
        // Looked up on each call, so the service must be registered before the first request.
        return ServiceLocator.getService(LoginService.class);
    }

    private String url(String path) {
        return (service().isTestEnv() ? HOST_TEST : HOST) + path;
    }

    /**
     * Synchronized so that the pool build started by init and a login on another thread share one
     * map instead of building two.
     */
    private synchronized Map<String, String> baseParams() {
        if (baseParams == null) {
            Map<String, String> params = new HashMap<>();
            params.put("app_id", AppConfig.getAppId());
            String appKey = service().getAppKey();
            // A null app key is left out rather than sent.
            if (appKey != null) {
                params.put("app_key", appKey);
            }
            params.put("os", "android");
            params.put("version", AppUtils.getVersionCode() + "");
            params.put("device_code", DeviceUtils.getDeviceCode(appContext));
            params.put("tkid", InnoMain.loadInfo(appContext));
            baseParams = params;
        }
        return baseParams;
    }

    /**
     * The TypeToken keeps the generic argument, so Gson builds data as a UserModel; a plain
     * LoginResult.class would lose it.
     */
    private static final Type USER_RESULT = new TypeToken<LoginResult<UserModel>>() {
    }.getType();
}
