/*
 * Drives login for the launcher as a fallback chain. After the phone-state permission is settled
 * and app init is done, it tries a one-time silent login, then a guest login, and finally shows
 * the interactive login screen. permissionState ensures the permission request happens at most
 * once per instance. The LoginCallback stored by requestLogin receives the user's token when
 * either automatic login succeeds. A cancelled login request ends the chain with no callback.
 */
package com.norvarel.game.words.launcher;

import android.Manifest;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.norvarel.framework.core.utils.PreferenceUtil;
import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.common.tracking.PermissionUtils;
import com.norvarel.game.common.tracking.PreferenceStore;
import com.norvarel.game.words.config.ConfigKeys;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.biz.login.LoginManager;
import com.norvarel.open.biz.login.callback.RequestCallback;
import com.norvarel.open.biz.login.repository.LoginResult;
import com.norvarel.open.biz.login.ui.LoginRouter;
import com.norvarel.open.qbase.account.LoginEvent;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.init.InitHelper;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class LoginComponent {

    /**
     * NOT_REQUEST is the start state and REQUESTING holds while the system prompt is open; GRANTED
     * and DENIED are final, and both let login continue.
     */
    enum PermissionState {
        NOT_REQUEST,
        GRANTED,
        REQUESTING,
        DENIED
    }

    private PermissionState permissionState = PermissionState.NOT_REQUEST;
    private FragmentActivity activity;
    private LoginCallback callback;

    public LoginComponent(FragmentActivity activity) {
        this.activity = activity;
    }

    public void requestLogin(LoginCallback callback) {
        // Replaces any earlier callback, so a call made while the permission prompt is pending is
        // served by the latest callback once the prompt answers.
        this.callback = callback;
        checkPhonePermission(activity);
    }

    private void checkPhonePermission(final FragmentActivity activity) {
        // In the REQUESTING state no branch matches, so a repeat call does nothing and the pending
        // prompt's result drives initAccount.
        if (permissionState == PermissionState.NOT_REQUEST) {
            if (PermissionUtils.hasPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
                LoginManager.getInstance().init(activity);
                initAccount();
                permissionState = PermissionState.GRANTED;
            } else {
                permissionState = PermissionState.REQUESTING;
                new RxPermissions(activity)
                        .b(Manifest.permission.READ_PHONE_STATE)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onPermissionResult((boolean) o);
                            }

                            public void onPermissionResult(boolean granted) throws Exception {
                                if (granted) {
                                    LoginManager.getInstance().init(activity);
                                    permissionState = PermissionState.GRANTED;
                                } else {
                                    // Denial only records the state; the account steps still run,
                                    // without the LoginManager init call.
                                    permissionState = PermissionState.DENIED;
                                }
                                initAccount();
                            }
                        });
            }
        } else if (permissionState == PermissionState.GRANTED || permissionState == PermissionState.DENIED) {
            initAccount();
        }
    }

    private void initAccount() {
        // Login waits until InitHelper reports that app init is complete; the channel and version
        // values it passes are not used.
        InitHelper.waitForInit(new InitHelper.Callback() {
            @Override
            public void onInit(String channelId, int versionCode, String versionName) {
                loginWithAccount();
            }
        });
    }

    private void loginWithAccount() {
        // Silent login is tried only while the stored flag is false. After one success the flag is
        // set, so every later call goes straight to guest login.
        if (!PreferenceUtil.getBoolean(activity, ConfigKeys.silentLoginStatusKey)) {
            LoginManager.getInstance().silentLogin(activity, new RequestCallback<LoginResult<UserModel>>() {
                @Override
                public void onSuccess(LoginResult<UserModel> result) {
                    // A null result, a nonzero code, a missing user or an empty token all count as
                    // failure and fall back to guest login.
                    if (result == null || result.code != 0) {
                        loginAnonymously();
                        return;
                    }
                    UserModel userModel = result.data;
                    if (userModel == null || TextUtils.isEmpty(userModel.getToken())) {
                        loginAnonymously();
                        return;
                    } else {
                        UserSession.setUser(userModel);
                        EventBus.getDefault().post(new LoginEvent());
                        com.ss.android.common.applog.b.a(result.data.getUserId());
                        PreferenceUtil.putBoolean(activity, ConfigKeys.silentLoginStatusKey, true);
                        if (callback != null) {
                            callback.onLogin(result.data.getToken());
                        }
                    }
                }

                @Override
                public void onFailed(Throwable e) {
                    loginAnonymously();
                }

                @Override
                public void onCancel() {
                }
            });

        } else {
            loginAnonymously();
        }
    }

    private void loginAnonymously() {
        LoginManager.getInstance().guestLogin(activity, new RequestCallback<LoginResult<UserModel>>() {
            @Override
            public void onSuccess(LoginResult<UserModel> result) {
                // A guest login that fails the same checks leads to the interactive login screen
                // rather than another retry.
                if (result == null || result.code != 0) {
                    showWechatLogin();
                    return;
                }
                UserModel userModel = result.data;
                if (userModel == null || TextUtils.isEmpty(userModel.getToken())) {
                    showWechatLogin();
                } else {
                    UserSession.setUser(userModel);
                    EventBus.getDefault().post(new LoginEvent());
                    if (callback != null) {
                        callback.onLogin(result.data.getToken());
                    }
                }
            }

            @Override
            public void onFailed(Throwable e) {
                showWechatLogin();
            }

            @Override
            public void onCancel() {
            }
        });

    }


    public void showWechatLogin() {
        // Skipped while the app is in the background, so no login screen is shown from behind
        // another app.
        if (LaucherLifecycleObserver.getInstance().isBackground()) {
            return;
        }
        // The plain login screen is used only when no nlx_deep_link value is stored and the
        // open_login_wechat switch is off; either one being present selects the wechat_login
        // screen.
        if (TextUtils.isEmpty(PreferenceStore.getString("nlx_deep_link", "")) && !SwitchManager.getInstance().isEnabled("open_login_wechat")) {
            LoginRouter.showLogin(activity);
        } else {
            LoginRouter.getInstance().showLogin(activity, "wechat_login", true);
        }
    }


    public interface LoginCallback {
        /**
         * Receives the token of the user just stored in UserSession.
         */
        void onLogin(String token);
    }
}
