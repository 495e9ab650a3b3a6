package com.norvarel.game.words.request;

import com.norvarel.game.words.request.model.GameStartModel;

/**
 * Answer of GameStartRequest.loadGameStart.
 */
public interface StartModelCallback {
    void onSuccess(GameStartModel model);

    /**
     * The server answered, with an error code or an unreadable body.
     */
    void onError(GameApiException e);

    /**
     * The request failed or was cancelled before the server answered.
     */
    void onFailure();
}
