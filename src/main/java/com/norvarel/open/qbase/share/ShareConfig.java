package com.norvarel.open.qbase.share;

/**
 * The host's app ids on the share platforms.
 */
public interface ShareConfig {
    String getQqAppId();

    String getSinaAppId();

    String getWxAppId();
}
