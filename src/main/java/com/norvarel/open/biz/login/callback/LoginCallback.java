package com.norvarel.open.biz.login.callback;

/**
 * The outcome of one login-service request: exactly one of the three is called.
 */
public interface LoginCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable e);

    void onCancel();
}
