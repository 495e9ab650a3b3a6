package com.norvarel.open.qbase.abswitch;

import com.norvarel.open.qbase.abswitch.model.AppConfigModel;

/**
 * Told how a flags fetch ended: loaded (with the config, or null when the answer carried none) or
 * failed.
 */
public interface SwitchListener {
    void onConfigLoaded(AppConfigModel appConfigModel);

    void onConfigFailed();
}
