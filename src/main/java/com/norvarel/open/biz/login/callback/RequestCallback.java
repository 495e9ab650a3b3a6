package com.norvarel.open.biz.login.callback;

/**
 * The outcome of a LoginManager login: exactly one of the three is called, on the main thread.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(Throwable e);

    void onCancel();
}
