package com.norvarel.game.words.request.model;

import com.google.gson.annotations.SerializedName;
import com.norvarel.game.words.main.bottom_tabs.TabsConfig;

/**
 * The start model: whether the main screen opens before the game, the splash-ad settings and the
 * main screen's tabs.
 */
public class GameStartModel {

    @SerializedName("show_main")
    public boolean showMain;

    @SerializedName("config")
    public Config config;

    @SerializedName("home_tabs")
    public TabsConfig homeTabs;

    public static class Config {
        @SerializedName("app_id")
        public String appId;

        /**
         * Empty or "0" means no splash ad.
         */
        @SerializedName("splash_ad_id")
        public String splashAdId;

        @SerializedName("splash_ad_type")
        public int splashAdType;

        /**
         * Milliseconds the skip button shows before the splash closes by itself.
         */
        @SerializedName("splash_skip_delay")
        public long splashSkipDelay;

        /**
         * Milliseconds the splash stays at least; 0 means the default.
         */
        @SerializedName("splash_min_show_time")
        public long splashMinShowTime;

        /**
         * Milliseconds the splash waits for the ad at most; 0 means the default.
         */
        @SerializedName("splash_max_wait_time")
        public long splashMaxWaitTime;
    }
}
