package com.norvarel.game.words.request;

/**
 * The game server's answer: code 0 means success and data carries the payload; any other code
 * comes with a message.
 */
public class ApiResponse<T> {
    public int code;
    public String message;
    public T data;
}
