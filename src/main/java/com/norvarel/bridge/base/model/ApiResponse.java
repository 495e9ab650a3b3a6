package com.norvarel.bridge.base.model;

/**
 * Answers the host gives to pages and the runtime.
 */
public class ApiResponse {

    /**
     * Data encrypted for the page, Base64.
     */
    public static class QEncryptData {
        public String encrypt;
    }

    /**
     * 0 when the logout succeeded, else 1.
     */
    public static class LogoutInfo {
        public int code;
    }

    /**
     * The host app as the runtime knows it.
     */
    public static class AppInfo {
        public String id;
    }

    /**
     * Sent once a host page has been opened.
     */
    public static class OpenNativePageInfo {
    }
}
