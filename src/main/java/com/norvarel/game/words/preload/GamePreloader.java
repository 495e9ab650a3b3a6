package com.norvarel.game.words.preload;

import android.content.Context;
import android.text.TextUtils;

import com.norvarel.game.words.ad.SplashAdCallback;
import com.norvarel.game.words.request.ApiCallback;
import com.norvarel.game.words.request.ApiResponse2;
import com.norvarel.game.words.request.GameApiException;
import com.norvarel.game.words.request.GameInfoRequest;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.account.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the logged-in user's game info as soon as it is created, so the launcher can open the
 * game without waiting for the request. load() hands the fetched info over once; while the fetch
 * runs the callback waits for it, and without a usable result it is told onFailed (the launcher
 * then asks the server itself).
 */
public class GamePreloader {

    private enum State {LOADING, READY, FAILED}

    private State state;
    private GameInfoNew gameInfo;
    private final List<SplashAdCallback.Callback<GameInfoNew>> waiting = new ArrayList<>();

    public GamePreloader(Context context) {
        if (!UserSession.isLoggedIn()) {
            state = State.FAILED;
            return;
        }
        state = State.LOADING;
        UserModel user = UserSession.getUser();
        GameInfoRequest.getGameInfoNew(context, UserSession.getToken(), user.isVip(),
                new ApiCallback<ApiResponse2<GameInfoNew>>() {
                    @Override
                    public void onSuccess(ApiResponse2<GameInfoNew> result) {
                        // Only info with a game token can open the game, as in LauncherPresenter.
                        if (result.data != null && !TextUtils.isEmpty(result.data.getToken())) {
                            gameInfo = result.data;
                            state = State.READY;
                        } else {
                            state = State.FAILED;
                        }
                        deliver();
                    }

                    @Override
                    public void onFailure(GameApiException e) {
                        state = State.FAILED;
                        deliver();
                    }

                    @Override
                    public void onCancel() {
                        state = State.FAILED;
                        deliver();
                    }
                });
    }

    public void load(SplashAdCallback.Callback<GameInfoNew> callback) {
        waiting.add(callback);
        if (state != State.LOADING) {
            deliver();
        }
    }

    /**
     * The first waiting callback gets the info; it is used up, so later ones get onFailed.
     */
    private void deliver() {
        List<SplashAdCallback.Callback<GameInfoNew>> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (SplashAdCallback.Callback<GameInfoNew> callback : callbacks) {
            if (state == State.READY) {
                GameInfoNew info = gameInfo;
                gameInfo = null;
                state = State.FAILED;
                callback.onSuccess(info);
            } else {
                callback.onFailed();
            }
        }
    }
}
