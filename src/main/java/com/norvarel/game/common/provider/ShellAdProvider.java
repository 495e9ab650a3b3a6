/*
 * Supplies ShellAdConfig as a registered singleton. It returns a fixed app id, the app's display
 * label read from the package manager on every call, and App's debug flag.
 */
package com.norvarel.game.common.provider;

import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.service.QkServiceDeclare;
import com.norvarel.open.qbase.shellad.ShellAdConfig;

/**
 * The app's settings for the TT shell ad SDK.
 */
@QkServiceDeclare(
        api = ShellAdConfig.class, singleton = true
)
public class ShellAdProvider implements ShellAdConfig {
    @Override
    public String getAppId() {
        return "YOUR_SHELL_AD_APP_ID";
    }

    @Override
    public String getAppName() {
        return App.get().getApplicationInfo().loadLabel(App.get().getPackageManager()).toString();
    }

    @Override
    public boolean isDebug() {
        return App.isDebug();
    }
}
