/*
 * Supplies the game's versions of the QApp host capabilities: showing login, encrypting request
 * parameters, logging out, reading the session token and tagging app info. Logout reports its
 * outcome through a code of 0 for success and 1 otherwise, delivered once per call.
 */
package com.norvarel.game.common.base;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.inno.innosecure.InnoSecureUtils;
import com.norvarel.bridge.base.apimodel.HybridContext;
import com.norvarel.bridge.base.model.ApiResponse;
import com.norvarel.framework.core.callback.ResultCallback;
import com.norvarel.framework.core.common.App;
import com.norvarel.open.biz.login.callback.LoginCallback;
import com.norvarel.open.biz.login.repository.LoginResult;
import com.norvarel.open.biz.login.ui.LoginRouter;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.qapp.QAppBridge;

import org.json.JSONObject;

/**
 * 重新qapp能力
 */
public class GameAppBridge extends QAppBridge {

    @Override
    public void login(Context context) {
        LoginRouter.init();
        LoginRouter.showLogin(context);
    }

    @Override
    public void doQDataEncrypt(HybridContext hybridContext, JSONObject params, ResultCallback<ApiResponse.QEncryptData> resultCallback) {
        // The JSON text of params is encrypted with the package name as a fixed argument; a null
        // result becomes an empty string, and NO_WRAP keeps the Base64 on one line. The callback
        // is invoked before this method returns.
        byte[] encryptDataBytes = InnoSecureUtils.secureSo(App.get(), params.toString(), "com.norvarel.game.words");
        String base64EncryptData = encryptDataBytes != null ? Base64.encodeToString(encryptDataBytes, Base64.NO_WRAP) : "";
        ApiResponse.QEncryptData data = new ApiResponse.QEncryptData();
        data.encrypt = base64EncryptData;
        resultCallback.action(data);
    }

    @Override
    public void logout(HybridContext hybridContext, ResultCallback<ApiResponse.LogoutInfo> resultCallback) {
        final ApiResponse.LogoutInfo logoutInfo = new ApiResponse.LogoutInfo();
        if (UserSession.isLoggedIn()) {
            // When logged in, the result is delivered only from the login callback, and the early
            // return stops the shared callback call below from firing a second time.
            LoginRouter.logout(hybridContext.getContext(), UserSession.getToken(), new LoginCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    logoutInfo.code = 0;
                    if (resultCallback != null) resultCallback.action(logoutInfo);
                }

                @Override
                public void onFailure(Throwable e) {
                    logoutInfo.code = 1;
                    if (resultCallback != null) resultCallback.action(logoutInfo);
                }

                @Override
                public void onCancel() {
                    logoutInfo.code = 1;
                    if (resultCallback != null) resultCallback.action(logoutInfo);

                }
            });
            return;
        } else {
            // Not logged in: a toast is shown and code 1 is reported straight away.
            Toast.makeText(hybridContext.getContext(), "用户账号尚未登录", Toast.LENGTH_SHORT).show();
            logoutInfo.code = 1;
        }
        if (resultCallback != null) {
            resultCallback.action(logoutInfo);
        }
    }

    @Override
    public String getToken(Context context) {
        return UserSession.getToken();
    }

    @Override
    public ApiResponse.AppInfo getAppInfo(HybridContext hybridContext) {
        ApiResponse.AppInfo appInfo = super.getAppInfo(hybridContext);
        // Keeps everything from the parent's app info and only overrides the id.
        appInfo.id = "gapp";
        return appInfo;
    }
}
