package com.norvarel.framework.core.callback;

/**
 * Receives the single result of an asynchronous call.
 */
public interface ResultCallback<T> {
    void action(T result);
}
