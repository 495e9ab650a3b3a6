package com.norvarel.game.words.request;

import android.content.Context;

import com.norvarel.game.words.request.model.GameStartModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the start model (main screen or game first, splash-ad settings, tabs) for an app key.
 */
public class GameStartRequest {

    public static void loadGameStart(Context context, String appKey, final StartModelCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("app_key", appKey);
        GameHttp.get("game/start", params, GameHttp.responseOf(ApiResponse2.class, GameStartModel.class),
                new ApiCallback<ApiResponse2<GameStartModel>>() {
                    @Override
                    public void onSuccess(ApiResponse2<GameStartModel> result) {
                        callback.onSuccess(result.data);
                    }

                    @Override
                    public void onFailure(GameApiException e) {
                        // No answer at all is a failure; an answer with an error code or an
                        // unreadable body is an error.
                        if (e.code == GameApiException.CODE_NETWORK) {
                            callback.onFailure();
                        } else {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onCancel() {
                        callback.onFailure();
                    }
                });
    }
}
