// Stand-in for the HeyTap/ColorOS push SDK (mcssdk), which no registry serves here, under its obfuscated
// name: d.e is a transparent (SptData) message, handed to PushService.processMessage. The app only prints it.
package com.heytap.mcssdk.d;

public class e {

    private final String content;

    public e(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "SptDataMessage{content=" + content + "}";
    }
}
