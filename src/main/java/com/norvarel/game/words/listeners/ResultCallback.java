package com.norvarel.game.words.listeners;

/**
 * 结果回调
 */
public interface ResultCallback<T> {
    /**
     * code is 0 for success; result carries the value or a message.
     */
    void onResult(int code, T result);
}
