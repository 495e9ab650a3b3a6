package com.norvarel.open.biz.login.service;

import com.norvarel.open.biz.login.callback.LoginCallback;

import java.util.Map;

/**
 * The transport of the login module: sends one request and hands the body (a String) to the
 * callback.
 */
public interface LoginService {
    String getAppKey();

    boolean isTestEnv();

    void request(String url, Map<String, String> params, String tag, LoginCallback callback);
}
