package com.norvarel.qu.open.share;

import com.norvarel.platform.log.Logger;

/**
 * The share module of the runtime; init gives it the app's platform ids.
 */
public class QShareApi {
    private static ShareAppidConfig config;

    public static synchronized void init(ShareAppidConfig appidConfig) {
        config = appidConfig;
        Logger.info("QShareApi", "share ids qq=" + appidConfig.getQqAppid() + " sina=" + appidConfig.getSinaAppid()
                + " wx=" + appidConfig.getWxAppid());
    }
}
