/*
 * Gives the share library, through the service registry, a singleton ShareConfig whose three
 * getters each return a fixed app-id string for one share platform.
 */
package com.norvarel.game.common.provider;

import com.norvarel.framework.core.service.QkServiceDeclare;
import com.norvarel.open.qbase.share.ShareConfig;

/**
 * The app's ids on the share platforms.
 */
@QkServiceDeclare(
        api = ShareConfig.class, singleton = true
)
public class ShareProvider implements ShareConfig {
    @Override
    public String getQqAppId() {
        return "YOUR_QQ_APP_ID";
    }

    @Override
    public String getSinaAppId() {
        return "YOUR_SINA_APP_ID";
    }

    @Override
    public String getWxAppId() {
        return "YOUR_WX_APP_ID";
    }
}
