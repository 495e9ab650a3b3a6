package com.norvarel.open.qbase.shellad;

/**
 * The host's settings for the TT shell ad SDK; an empty app id leaves the SDK off.
 */
public interface ShellAdConfig {
    String getAppId();

    String getAppName();

    boolean isDebug();
}
