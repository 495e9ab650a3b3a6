package com.norvarel.qu.open.single.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A game's runtime settings: the entries of its "more" menu.
 */
public class GameConfigModel {

    @SerializedName("more")
    private List<MoreModel> more;

    public List<MoreModel> getMore() {
        return more;
    }

    /**
     * One entry of the "more" menu. type "system" with event "restart" or "kefu" is handled by the
     * runtime; every click is also sent to the game.
     */
    public static class MoreModel {

        @SerializedName("type")
        private String type;

        @SerializedName("event")
        private String event;

        @SerializedName("title")
        private String title;

        public MoreModel() {
        }

        public MoreModel(String type, String event, String title) {
            this.type = type;
            this.event = event;
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public String getEvent() {
            return event;
        }

        public String getTitle() {
            return title;
        }
    }
}
