package com.norvarel.game.words.request;

/**
 * A failed game-server request. code is the server's error code (see model.ErrorCode), or one of
 * the negative codes below when no usable answer came back.
 */
public class GameApiException extends Exception {
    /**
     * The request itself failed (no connection, HTTP error).
     */
    public static final int CODE_NETWORK = -1;
    /**
     * The answer was empty or not the expected JSON.
     */
    public static final int CODE_BAD_BODY = -2;

    public int code;

    public GameApiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
