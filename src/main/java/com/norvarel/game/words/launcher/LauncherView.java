package com.norvarel.game.words.launcher;

import com.norvarel.game.words.listeners.BaseView;
import com.norvarel.game.words.request.model.GameInfoNew;

/**
 * What LauncherPresenter asks of the launcher screen.
 */
public interface LauncherView extends BaseView {
    /**
     * The game info is loaded: open the game (or the main screen) and leave the launcher.
     */
    void onOpenGameWebOrCocosActivity(GameInfoNew gameInfo);

    /**
     * Loading failed: show the retry screen; retry reloads with the same login token.
     */
    void onShowGameInfoErrorUI(String token, int errorType);
}
