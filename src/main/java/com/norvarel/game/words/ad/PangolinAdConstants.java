package com.norvarel.game.words.ad;

/**
 * The Pangolin ad types the page can ask for.
 */
public class PangolinAdConstants {

    public enum PangolinAdType {
        AD_BANNER("banner"),
        AD_ENCOURAGE_VIDEO("encourage_video");

        private final String type;

        PangolinAdType(String type) {
            this.type = type;
        }

        /**
         * The name the page uses for this type ("ad_type").
         */
        public String getType() {
            return type;
        }

        /**
         * The broadcast action of this type's ad events.
         */
        public String getAction() {
            return "com.norvarel.game.words.action.PANGOLIN_" + name();
        }

        /**
         * The type of that page name, or null.
         */
        public static PangolinAdType fromType(String type) {
            for (PangolinAdType value : values()) {
                if (value.type.equals(type)) {
                    return value;
                }
            }
            return null;
        }
    }
}
