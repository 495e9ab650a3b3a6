package com.norvarel.framework.http.napi.handler;

import com.norvarel.framework.http.napi.HttpRequest;

/**
 * The answer to a request made through HttpManager, called on the main thread.
 */
public interface HttpCallbackHandler {
    /**
     * A 2xx answer; the body is the response text as a String.
     */
    void onSuccess(HttpRequest request, int statusCode, Object body);

    /**
     * No answer (connection or I/O error) or a status outside 2xx.
     */
    void onFailed(HttpRequest request, String errorMsg, Throwable errorThrowable);

    /**
     * The request was cancelled before an answer came.
     */
    void onCancel(HttpRequest request);
}
