// Stand-in for the HeyTap/ColorOS push SDK (mcssdk), which no registry serves here, under its obfuscated
// name: d.b is a command message, handed to PushService.processMessage. The app only prints it.
package com.heytap.mcssdk.d;

public class b {

    private final String content;

    public b(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "CommandMessage{content=" + content + "}";
    }
}
