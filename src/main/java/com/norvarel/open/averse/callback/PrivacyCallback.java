package com.norvarel.open.averse.callback;

/**
 * The user's answer to the privacy dialog; onAgree gets the version of the terms agreed to.
 */
public interface PrivacyCallback {
    void onAgree(int version);

    void onDisagree();
}
