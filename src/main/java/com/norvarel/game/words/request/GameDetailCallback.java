package com.norvarel.game.words.request;

import com.norvarel.game.words.request.model.GameEntityModel;
import com.norvarel.game.words.request.model.GameRequestResult;

/**
 * Answer of GameInfoRequest.loadGameDetail.
 */
public interface GameDetailCallback {
    /**
     * gameModel is the game entity inside the result (null when the server sent none).
     */
    void onSuccess(GameRequestResult result, GameEntityModel gameModel);

    void onError(GameApiException e);

    void onCancel();
}
