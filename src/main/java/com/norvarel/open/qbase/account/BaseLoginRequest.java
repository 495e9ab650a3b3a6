/*
 * Gives LoginService implementations a default network path: a null app key, the environment flag
 * from AppConfig, and requests sent through HttpManager. Results are forwarded to a LoginCallback,
 * and subclasses supply the rest of LoginService.
 */
package com.norvarel.open.qbase.account;

import android.support.annotation.Nullable;

import com.norvarel.framework.http.napi.HttpManager;
import com.norvarel.framework.http.napi.HttpRequest;
import com.norvarel.framework.http.napi.handler.HttpCallbackHandler;
import com.norvarel.open.biz.login.service.LoginService;
import com.norvarel.open.biz.login.callback.LoginCallback;
import com.norvarel.open.qbase.config.AppConfig;

import java.util.Map;

public abstract class BaseLoginRequest implements LoginService {

    @Override
    public String getAppKey() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    @Override
    public boolean isTestEnv() {
        return AppConfig.isTestEnv();
    }

    @Override
    public void request(String url, Map<String, String> params, String tag, LoginCallback callback) {
        // The body reaches onSuccess as raw text with no status check. On failure only the
        // Throwable is passed on and errorMsg is dropped, and a cancelled request calls onCancel.
        // A null callback makes every outcome silent.
        HttpManager.get().request(url, params, tag, new HttpCallbackHandler() {
            @Override
            public void onSuccess(@Nullable HttpRequest request, int statusCode, Object body) {
                handleSuccess(request, statusCode, (String)body);
            }

            public void handleSuccess(@Nullable HttpRequest request, int statusCode, String responseEntity) {
                if (callback != null) {
                    callback.onSuccess(responseEntity);
                }
            }

            @Override
            public void onFailed(@Nullable HttpRequest request, String errorMsg, Throwable errorThrowable) {
                if (callback != null) {
                    callback.onFailure(errorThrowable);
                }
            }

            @Override
            public void onCancel(@Nullable HttpRequest request) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }
}
