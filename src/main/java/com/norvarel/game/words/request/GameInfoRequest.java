/*
 * Builds the query parameters for the two game-info endpoints and hands them to GameHttp.get along
 * with the envelope type to parse. Each answer then comes back through GameHttp's success, failure
 * or cancel path. getGameInfoNew passes that answer straight to its caller, while loadGameDetail
 * adapts it to GameDetailCallback.
 */
package com.norvarel.game.words.request;

import android.content.Context;

import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.request.model.GameRequestResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the game server for the game to open. getGameInfoNew serves the launcher; loadGameDetail is
 * the older endpoint the developer screen (DemoActivity) still uses.
 */
public class GameInfoRequest {

    public static void getGameInfoNew(Context context, String token, boolean isVip,
                                      ApiCallback<ApiResponse2<GameInfoNew>> callback) {
        // GameHttp adds these params after its own os and token entries, so the token given here
        // replaces the session token in the query.
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // The server takes the flag as text: true sends is_vip=1 and false sends is_vip=0.
        params.put("is_vip", isVip ? "1" : "0");
        GameHttp.get("game/info", params, GameHttp.responseOf(ApiResponse2.class, GameInfoNew.class), callback);
    }

    public static void loadGameDetail(Context context, String accessToken, String appId, boolean teenModeOpen,
                                      final GameDetailCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("app_id", appId);
        params.put("teen_mode", teenModeOpen ? "1" : "0");
        GameHttp.get("game/detail", params, GameHttp.responseOf(ApiResponse2.class, GameRequestResult.class),
                new ApiCallback<ApiResponse2<GameRequestResult>>() {
                    @Override
                    public void onSuccess(ApiResponse2<GameRequestResult> result) {
                        GameRequestResult data = result.data;
                        // GameHttp calls onSuccess only for code 0. A success with no data gives
                        // null for both arguments instead of throwing on data.game.
                        callback.onSuccess(data, data != null ? data.game : null);
                    }

                    @Override
                    public void onFailure(GameApiException e) {
                        // Network, body and server errors pass through unchanged, so callers tell
                        // them apart by e.code, which is negative for the first two.
                        callback.onError(e);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
    }
}
