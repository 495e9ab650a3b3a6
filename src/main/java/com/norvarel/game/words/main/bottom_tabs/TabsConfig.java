package com.norvarel.game.words.main.bottom_tabs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The main screen's bottom tabs, in display order (part of the start model).
 */
public class TabsConfig {

    @SerializedName("tabs")
    public List<TabItem> tabs;
}
