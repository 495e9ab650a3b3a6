package com.norvarel.game.words.request;

/**
 * Answer of one game-server request: exactly one of the three methods is called, on the main
 * thread.
 */
public interface ApiCallback<T> {
    /**
     * The server answered with code 0.
     */
    void onSuccess(T result);

    /**
     * The server answered with an error code (e.code), or the request or its body failed
     * (GameApiException.CODE_NETWORK, CODE_BAD_BODY).
     */
    void onFailure(GameApiException e);

    /**
     * The request was cancelled before it answered.
     */
    void onCancel();
}
