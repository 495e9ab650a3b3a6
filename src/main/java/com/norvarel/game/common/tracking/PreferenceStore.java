package com.norvarel.game.common.tracking;

import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.PreferenceUtil;

/**
 * Reads the app's shared preferences without a Context of its own.
 */
public class PreferenceStore {

    public static String getString(String key, String defaultValue) {
        return PreferenceUtil.getString(App.get(), key, defaultValue);
    }
}
