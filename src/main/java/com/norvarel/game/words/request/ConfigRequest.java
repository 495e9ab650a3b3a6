/*
 * Each method fills a map of query parameters, names an endpoint path, and hands GameHttp.get the
 * envelope and payload classes through responseOf. The callback then receives the parsed answer.
 */
package com.norvarel.game.words.request;

import android.content.Context;

import com.norvarel.game.words.main.user_label.model.Exercise;
import com.norvarel.game.words.request.model.DotConfig;
import com.norvarel.game.words.request.model.DotShowInfo;
import com.norvarel.game.words.request.model.ExitPopupConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The game server's configuration requests: the exit popup, the red dots and the user-label
 * questionnaire.
 */
public class ConfigRequest {

    /**
     * The exit popup comes in the older ApiResponse envelope; every other request here uses
     * ApiResponse2.
     */
    public static void getStayConfig(Context context, ApiCallback<ApiResponse<ExitPopupConfig>> callback) {
        GameHttp.get("config/stay", new HashMap<String, String>(),
                GameHttp.responseOf(ApiResponse.class, ExitPopupConfig.class), callback);
    }

    /**
     * The two dot reads use separate endpoints and separate payload types, DotConfig and
     * DotShowInfo.
     */
    public static void getDotInfo(Context context, ApiCallback<ApiResponse2<DotConfig>> callback) {
        GameHttp.get("dot/info", new HashMap<String, String>(),
                GameHttp.responseOf(ApiResponse2.class, DotConfig.class), callback);
    }

    public static void getDotShow(Context context, ApiCallback<ApiResponse2<DotShowInfo>> callback) {
        GameHttp.get("dot/show", new HashMap<String, String>(),
                GameHttp.responseOf(ApiResponse2.class, DotShowInfo.class), callback);
    }

    /**
     * ids is one dot id or several joined by commas.
     */
    public static void setDot(Context context, String ids, boolean status, String loadType,
                              ApiCallback<ApiResponse2<Object>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("ids", ids);
        // The dot status is sent as "1" for true and "0" for false.
        params.put("status", status ? "1" : "0");
        params.put("load_type", loadType);
        GameHttp.get("dot/set", params, GameHttp.responseOf(ApiResponse2.class, Object.class), callback);
    }

    /**
     * Its Exercise payload is what UserLabelController checks before it shows the questionnaire.
     */
    public static void getUserLabel(Context context, ApiCallback<ApiResponse2<Exercise>> callback) {
        GameHttp.get("user_label/exercise", new HashMap<String, String>(),
                GameHttp.responseOf(ApiResponse2.class, Exercise.class), callback);
    }

    /**
     * answers is the JSON list of the chosen answers.
     */
    public static void submitUserLabel(Context context, String answers, ApiCallback<ApiResponse2<Object>> callback) {
        // The whole JSON list travels as the single answers parameter of this GET request.
        Map<String, String> params = new HashMap<>();
        params.put("answers", answers);
        GameHttp.get("user_label/answer", params, GameHttp.responseOf(ApiResponse2.class, Object.class), callback);
    }
}
