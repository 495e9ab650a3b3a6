package com.norvarel.open.qbase.qapp;

import android.content.Context;
import android.util.Base64;

import com.inno.innosecure.InnoSecureUtils;
import com.norvarel.bridge.base.apimodel.HybridContext;
import com.norvarel.bridge.base.model.ApiRequest;
import com.norvarel.bridge.base.model.ApiResponse;
import com.norvarel.bridge.web.WebViewBridge;
import com.norvarel.framework.core.callback.ResultCallback;
import com.norvarel.open.biz.login.ui.LoginRouter;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.config.AppConfig;
import com.norvarel.qu.open.IH5LocaleBridge;
import com.norvarel.qu.open.QApp;

import org.json.JSONObject;

/**
 * How the runtime's H5 and Cocos games reach the host app: sign-in, the user's token, data
 * encryption, logout, app info and host web pages. A host extends it to change any of them.
 */
public class QAppBridge implements IH5LocaleBridge {

    @Override
    public void login(Context context) {
        LoginRouter.showLogin(context);
    }

    @Override
    public String getToken(Context context) {
        return UserSession.getToken();
    }

    /**
     * Encrypts the JSON with the Inno security SDK for the runtime's Inno package name; the result
     * is Base64, or "" when encryption fails.
     */
    public void doQDataEncrypt(HybridContext hybridContext, JSONObject params, ResultCallback<ApiResponse.QEncryptData> resultCallback) {
        byte[] encrypted = InnoSecureUtils.secureSo(hybridContext.getContext(), params.toString(), QApp.getPackageNameForInno());
        ApiResponse.QEncryptData data = new ApiResponse.QEncryptData();
        data.encrypt = encrypted != null ? Base64.encodeToString(encrypted, Base64.NO_WRAP) : "";
        resultCallback.action(data);
    }

    /**
     * Ends the local session (code 0).
     */
    public void logout(HybridContext hybridContext, ResultCallback<ApiResponse.LogoutInfo> resultCallback) {
        UserSession.setUser(null);
        ApiResponse.LogoutInfo logoutInfo = new ApiResponse.LogoutInfo();
        logoutInfo.code = 0;
        if (resultCallback != null) {
            resultCallback.action(logoutInfo);
        }
    }

    public ApiResponse.AppInfo getAppInfo(HybridContext hybridContext) {
        ApiResponse.AppInfo appInfo = new ApiResponse.AppInfo();
        appInfo.id = AppConfig.getAppId();
        return appInfo;
    }

    @Override
    public void openHostWebview(HybridContext hybridContext, ApiRequest.OpenHostWebViewItem item,
                                ResultCallback<ApiResponse.OpenNativePageInfo> resultCallback) {
        ApiRequest.WebViewOptions options = new ApiRequest.WebViewOptions();
        options.url = item.url;
        WebViewBridge.openWebView(hybridContext.getContext(), options);
        if (resultCallback != null) {
            resultCallback.action(new ApiResponse.OpenNativePageInfo());
        }
    }
}
