/*
 * Keeps four named switches as static booleans that survive restarts through SharedPrefs. The
 * fields are read from preferences once, when the class is initialized. saveFlags writes current
 * values from the switch service but does not reassign the fields, so in a running process they
 * hold what was saved earlier.
 */
package com.norvarel.open.qbase.abswitch;

import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.open.qbase.abswitch.model.FeaturesItemModel;
import com.norvarel.open.qbase.videoplayer.prefs.SharedPrefs;

public class SwitchFlags {
    public static boolean indexTopMenu;
    public static boolean commonByDtu;
    public static boolean flagBubbleExchange;
    public static boolean featureSwitchForIwatch;

    static {
        loadFlags();
    }

    private static void loadFlags() {
        indexTopMenu = SharedPrefs.getBoolean("sp_index_top_menu", false);
        commonByDtu = SharedPrefs.getBoolean("sp_common_by_dtu", false);
        flagBubbleExchange = SharedPrefs.getBoolean("sp_flag_bubble_exchange", false);
        featureSwitchForIwatch = SharedPrefs.getBoolean("sp_feature_switch_for_iwatch", true);
    }

    public static void saveFlags() {
        SharedPrefs.putBoolean("sp_index_top_menu", isEnabled("index_top_menu"));
        SharedPrefs.putBoolean("sp_common_by_dtu", isEnabled("common_by_dtu"));
        SharedPrefs.putBoolean("sp_flag_bubble_exchange", isEnabled("flag_bubble_exchange"));
        // feature_switch_for_iwatch defaults to true here and on load. It stays on unless the
        // server sends it with an enable value other than 1.
        SharedPrefs.putBoolean("sp_feature_switch_for_iwatch", isEnabled("feature_switch_for_iwatch", true));
    }

    public static boolean isEnabled(String name) {
        return isEnabled(name, false);
    }

    /**
     * Goes through getFeature, so each call also schedules an exposure report for the name. enable
     * must be exactly 1 for true, and a missing feature returns defaultValue.
     */
    public static boolean isEnabled(String name, boolean defaultValue) {
        SwitchConfigCallback callback = ServiceLocator.getService(SwitchConfigCallback.class);
        FeaturesItemModel model = callback.getFeature(name);

        return model != null ? 1 == model.enable : defaultValue;
    }
}
