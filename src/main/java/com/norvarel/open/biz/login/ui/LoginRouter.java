package com.norvarel.open.biz.login.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norvarel.framework.core.common.App;
import com.norvarel.open.biz.login.LoginManager;
import com.norvarel.open.biz.login.callback.LoginCallback;
import com.norvarel.open.biz.login.repository.LoginResult;

/**
 * Opens the interactive sign-in screen (LoginActivity) and ends sessions.
 */
public class LoginRouter {
    private static final LoginRouter INSTANCE = new LoginRouter();

    public static LoginRouter getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the login module ready before a screen is opened.
     */
    public static void init() {
        LoginManager.getInstance().init(App.get());
    }

    public static void showLogin(Context context) {
        context.startActivity(intent(context, LoginActivity.TYPE_DEFAULT));
    }

    /**
     * The sign-in screen for one sign-in service (e.g. "wechat_login"). With singleTop an open
     * sign-in screen is reused instead of stacking another.
     */
    public void showLogin(Activity activity, String loginType, boolean singleTop) {
        Intent intent = intent(activity, loginType);
        if (singleTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }

    public static void logout(Context context, String token, LoginCallback<LoginResult> callback) {
        LoginManager.getInstance().logout(context, token, callback);
    }

    private static Intent intent(Context context, String loginType) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_LOGIN_TYPE, loginType);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
