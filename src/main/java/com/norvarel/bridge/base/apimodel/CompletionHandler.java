package com.norvarel.bridge.base.apimodel;

/**
 * Answers one asynchronous JS API call.
 */
public interface CompletionHandler {

    /**
     * Answers with the given value (a {@link ResponseItem}, a JSON string or any object).
     */
    void complete(Object value);

    /**
     * Answers with no value.
     */
    void complete();
}
