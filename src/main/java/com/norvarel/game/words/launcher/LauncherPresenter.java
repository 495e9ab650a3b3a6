/*
 * Coordinates what the launcher does after privacy is settled. requestLoginFlow hands off to
 * LoginComponent, whose token feeds loadGameInfo. openGameAfterInit serves an already logged-in
 * user from the preloader first and the network second. Results go back through the LauncherView
 * methods. Auth errors from the game-info request clear the session and send the user back into
 * login.
 */
package com.norvarel.game.words.launcher;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.norvarel.game.words.GameApplication;
import com.norvarel.game.words.ad.SplashAdCallback;
import com.norvarel.game.words.listeners.BasePresenter;
import com.norvarel.game.words.model.ErrorCode;
import com.norvarel.game.words.preload.GamePreloader;
import com.norvarel.game.words.request.ApiCallback;
import com.norvarel.game.words.request.ApiResponse2;
import com.norvarel.game.words.request.GameApiException;
import com.norvarel.game.words.request.GameInfoRequest;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.token.TokenStore;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.init.InitHelper;
import com.norvarel.platform.log.Logger;

public class LauncherPresenter extends BasePresenter<LauncherView> {

    private LoginComponent loginComponent;

    @Override
    public void onAttachView() {
        // LoginComponent needs a FragmentActivity; with any other view it stays null, and both
        // login paths below do nothing.
        if (getView() instanceof FragmentActivity) {
            loginComponent = new LoginComponent((FragmentActivity) getView());
        }
    }

    public void requestLoginFlow() {
        if (loginComponent != null) {
            loginComponent.requestLogin(new LoginComponent.LoginCallback() {
                @Override
                public void onLogin(String token) {
                    loadGameInfo(token);
                }
            });
        }
    }

    public void openGameAfterInit() {
        InitHelper.waitForInit(new InitHelper.Callback() {
            @Override
            public void onInit(String channelId, int versionCode, String versionName) {
                // If the user is no longer logged in when init finishes, nothing happens here.
                if (UserSession.isLoggedIn()) {
                    GamePreloader preloader = getPreloader();
                    // Without a preloader the game info is requested directly, and a preloader
                    // failure falls back to the same request.
                    if (preloader == null) {
                        loadGameInfo(UserSession.getToken());
                    } else {
                        preloader.load(new SplashAdCallback.Callback<GameInfoNew>() {
                            @Override
                            public void onSuccess(GameInfoNew result) {
                                if (getView() != null) {
                                    getView().onOpenGameWebOrCocosActivity(result);
                                }
                            }

                            @Override
                            public void onFailed() {
                                Logger.log("GTokenModel", "onInitFailed");
                                loadGameInfo(UserSession.getToken());
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * token is the user's login token. The VIP flag comes from the stored user and is
     * false when there is none.
     */
    public void loadGameInfo(final String token) {
        final UserModel userModel = UserSession.getUser();
        final boolean isVip = userModel != null && userModel.isVip();
        if (getView() != null) {
            GameInfoRequest.getGameInfoNew(getView().getContext(), token, isVip, new ApiCallback<ApiResponse2<GameInfoNew>>() {
                @Override
                public void onSuccess(ApiResponse2<GameInfoNew> response) {
                    // A response counts only when its data carries a non-empty token; the token is
                    // stored before the game opens.
                    if (response == null || response.data == null || TextUtils.isEmpty(response.data.getToken())) {
                        showLoadError(token);
                        return;
                    }
                    if (LauncherPresenter.this.getView() != null) {
                        TokenStore.saveToken(getView().getContext(), response.data.getToken());
                        LauncherPresenter.this.getView().onOpenGameWebOrCocosActivity(response.data);
                    }
                }

                @Override
                public void onFailure(GameApiException e) {
                    e.printStackTrace();
                    if (getView() != null) {
                        // Any error clears the stored token first.
                        TokenStore.clearToken(getView().getContext());
                    }
                    // A missing user resets the session and shows the login screen directly. A
                    // failed token resets the session and reruns the whole login chain, which
                    // skips the permission prompt once its state is final.
                    if (e.code == ErrorCode.USER_NOT_EXIST.value()) {
                        UserSession.setUser(UserModel.EMPTY);
                        com.ss.android.common.applog.b.a((String) null);
                        if (loginComponent != null) {
                            loginComponent.showWechatLogin();
                        }
                    } else if (e.code == ErrorCode.TOKEN_FAILED.value()) {
                        UserSession.setUser(UserModel.EMPTY);
                        com.ss.android.common.applog.b.a((String) null);
                        requestLoginFlow();
                    } else {
                        // Other error codes show the retry screen.
                        showLoadError(token);
                    }
                }

                @Override
                public void onCancel() {
                    showLoadError(token);
                }
            });
        }
    }

    private void showLoadError(String token) {
        if (getView() != null) {
            // Always reports the fixed error code -11.
            getView().onShowGameInfoErrorUI(token, -11);
        }
    }

    private GamePreloader getPreloader() {
        GameApplication application = GameApplication.getInstance();
        // Returns null when the application has no composite preloader, which routes
        // openGameAfterInit to the direct request.
        if (application.getCompositePreloader() == null) return null;
        return application.getCompositePreloader().getGamePreloader();
    }
}
