package com.norvarel.qu.open.cocos.interfaces;

import android.view.View;

import com.norvarel.qu.open.cocos.data.GameAppInfo;

/**
 * The view shown over the game while the runtime, the core and the game package are prepared.
 */
public interface IGameLoadingView {
    View getView();

    void setTipText(String tip);

    void setGameInfo(GameAppInfo gameAppInfo);

    void updateProgress(long current, long total);

    /** Shows the error with a retry button that calls the listener. */
    void showError(String message, IGameRestartListener listener);
}
