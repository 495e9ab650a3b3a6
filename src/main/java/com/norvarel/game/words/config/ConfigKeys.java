/*
 * Shared constant keys: fixed code arrays, plus string names for a silent-login status, an
 * offline-storage prefix and a default start config; the three strings can be reassigned at
 * runtime.
 */
package com.norvarel.game.words.config;

public class ConfigKeys {
    public static final String[] codes099 = new String[]{"099"};
    public static final String[] codes001And003 = new String[]{"001", "003"};
    public static final String[] codes002 = new String[]{"002"};
    public static String silentLoginStatusKey = "silent_login_status";
    public static String localOfflinePrefix = "local_offline_";
    public static String startConfigDefaultKey = "key_start_config_default";
}
