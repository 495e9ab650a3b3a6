package com.norvarel.open.biz.login.config;

/**
 * Settings of the login module. With the cold-start switch on (the fully synchronous start),
 * LoginManager.init prepares its request parameters at once; otherwise it does so off the main
 * thread.
 */
public class LoginConfig {
    private static final LoginConfig INSTANCE = new LoginConfig();
    private volatile boolean coldStartSwitch;

    public static LoginConfig getInstance() {
        return INSTANCE;
    }

    public void setColdStartSwitch(boolean on) {
        coldStartSwitch = on;
    }

    public boolean isColdStartSwitch() {
        return coldStartSwitch;
    }
}
