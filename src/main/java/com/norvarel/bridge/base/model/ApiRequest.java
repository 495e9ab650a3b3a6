package com.norvarel.bridge.base.model;

/**
 * Requests that pages and the runtime send to the host.
 */
public class ApiRequest {

    /**
     * Opens a page in the app's web screen.
     */
    public static class WebViewOptions {
        public String url;
    }

    /**
     * Opens a host page (e.g. feedback) in the app's web screen.
     */
    public static class OpenHostWebViewItem {
        public String url;
    }
}
