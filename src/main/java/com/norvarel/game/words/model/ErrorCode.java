package com.norvarel.game.words.model;

/**
 * Error codes of the game server that the app acts on.
 */
public enum ErrorCode {
    /**
     * The login token is no longer valid: log in again.
     */
    TOKEN_FAILED(10001),
    /**
     * The account no longer exists: show the login screen.
     */
    USER_NOT_EXIST(10002);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
