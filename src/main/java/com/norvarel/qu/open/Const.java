package com.norvarel.qu.open;

/**
 * Keys of the extras and arguments that open a web page.
 */
public class Const {
    /**
     * The page's address.
     */
    public static final String WEBVIEW_URL = "webview_url";
    /**
     * 1: the page under a title bar; 2: a full-screen page.
     */
    public static final String WEBVIEW_MODE = "webview_mode";
    public static final String WEBVIEW_SUPPORT_CUSTOM_STATUS_BAR = "webview_support_custom_status_bar";
    public static final String WEBVIEW_SUPPORT_TRANSLUCENT_STATUS_BAR = "webview_support_translucent_status_bar";
    /**
     * Colour resource of the status bar below Android 6.0.
     */
    public static final String WEBVIEW_CUSTOM_STATUS_BAR_TINT_RESOURCE = "webview_custom_status_bar_tint_resource";
    /**
     * Colour resource of the status bar from Android 6.0.
     */
    public static final String WEBVIEW_CUSTOM_STATUS_BAR_TINT_RESOURCE_M = "webview_custom_status_bar_tint_resource_m";
}
