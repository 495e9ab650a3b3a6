package com.norvarel.game.words.listeners;

/**
 * A tab that shows the red dots GameConfigManager assigns to it.
 */
public interface TabDotListener {
    void showGameDot(String text);

    void hideGameDot();

    /**
     * type is the dot's type from the dot config (0 task, 1 and 2 video); text may be empty.
     */
    void showDot(int type, String text);

    void hideDot();
}
