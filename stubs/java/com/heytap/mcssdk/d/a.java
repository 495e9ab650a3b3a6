// Stand-in for the HeyTap/ColorOS push SDK (mcssdk), which no registry serves here, under its obfuscated
// name: d.a is an app message, handed to PushService.processMessage. The app only prints it.
package com.heytap.mcssdk.d;

public class a {

    private final String content;

    public a(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "AppMessage{content=" + content + "}";
    }
}
