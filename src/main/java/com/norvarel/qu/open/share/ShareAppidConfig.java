/*
 * Holds the app's ids on the share platforms, filled in through the Builder and handed to the
 * share module.
 */
package com.norvarel.qu.open.share;

/**
 * The app's ids on the share platforms (QQ, Sina Weibo, WeChat).
 */
public class ShareAppidConfig {
    private String qqAppid;
    private String sinaAppid;
    private String wxAppid;

    public String getQqAppid() {
        return qqAppid;
    }

    public String getSinaAppid() {
        return sinaAppid;
    }

    public String getWxAppid() {
        return wxAppid;
    }

    /**
     * The Builder fills one config object that it creates up front, and any id never set stays
     * null.
     */
    public static class Builder {
        private final ShareAppidConfig config = new ShareAppidConfig();

        public Builder qqAppid(String appid) {
            config.qqAppid = appid;
            return this;
        }

        public Builder sinaAppid(String appid) {
            config.sinaAppid = appid;
            return this;
        }

        public Builder wxAppid(String appid) {
            config.wxAppid = appid;
            return this;
        }

        public ShareAppidConfig build() {
            // Every call returns that same object, so setters called after build still change a
            // config already handed out.
            return config;
        }
    }
}
