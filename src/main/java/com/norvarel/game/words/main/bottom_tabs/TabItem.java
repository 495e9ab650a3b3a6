package com.norvarel.game.words.main.bottom_tabs;

import com.google.gson.annotations.SerializedName;

/**
 * One bottom tab: its type ("game", "video", "task", "home", or another), its title and the
 * address of its page. The game tab shows the game the screen was opened with.
 */
public class TabItem {

    @SerializedName("type")
    public String type;

    @SerializedName("title")
    public String title;

    @SerializedName("url")
    public String url;
}
