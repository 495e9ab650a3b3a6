package com.norvarel.game.words.main;

/**
 * The screen that holds the bottom tabs, as the tab pages see it.
 */
public interface TabsHost {

    void setTabsVisibility(boolean visible);

    boolean getTabsVisibility();

    /**
     * Shows the tab of that type ("game", "video", "task", "home").
     */
    void switchTabByFlag(String tabFlag);
}
