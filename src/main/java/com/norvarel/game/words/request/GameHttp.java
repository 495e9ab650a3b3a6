package com.norvarel.game.words.request;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.norvarel.framework.http.napi.HttpManager;
import com.norvarel.framework.http.napi.HttpRequest;
import com.norvarel.framework.http.napi.handler.HttpCallbackHandler;
import com.norvarel.open.qbase.account.UserSession;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the game server's requests through HttpManager and turns each answer into one ApiCallback
 * call: onSuccess for code 0, onFailure for an error code, a failed request or an unreadable body,
 * onCancel for a cancelled request.
 */
public final class GameHttp {
    /**
     * The game server; HttpManager points it at the norvarel.server setting when that is set.
     */
    public static final String HOST = "https://game-api.example/";

    private GameHttp() {
    }

    /**
     * The type of envelope&lt;data&gt;, e.g. ApiResponse2&lt;GameInfoNew&gt;, for parsing.
     */
    static Type responseOf(Class<?> envelope, Type data) {
        return TypeToken.getParameterized(envelope, data).getType();
    }

    /**
     * Every request carries the platform and the session token; params are added on top.
     */
    static <R extends ApiResponse<?>> void get(final String path, Map<String, String> params,
                                               final Type responseType, final ApiCallback<R> callback) {
        Map<String, String> all = new HashMap<>();
        all.put("os", "android");
        all.put("token", UserSession.getToken());
        all.putAll(params);
        HttpManager.get().request(HOST + path, all, path, new HttpCallbackHandler() {
            @Override
            public void onSuccess(@Nullable HttpRequest request, int statusCode, Object body) {
                R response;
                try {
                    response = new Gson().fromJson((String) body, responseType);
                } catch (JsonParseException e) {
                    callback.onFailure(new GameApiException(GameApiException.CODE_BAD_BODY, e.getMessage()));
                    return;
                }
                if (response == null) {
                    callback.onFailure(new GameApiException(GameApiException.CODE_BAD_BODY, "empty answer to " + path));
                } else if (response.code != 0) {
                    callback.onFailure(new GameApiException(response.code, response.message));
                } else {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailed(@Nullable HttpRequest request, String errorMsg, Throwable errorThrowable) {
                callback.onFailure(new GameApiException(GameApiException.CODE_NETWORK, errorMsg));
            }

            @Override
            public void onCancel(@Nullable HttpRequest request) {
                callback.onCancel();
            }
        });
    }
}
