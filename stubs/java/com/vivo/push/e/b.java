// Stand-in for the vivo push SDK's notification message (UPSNotificationMessage), which no registry serves
// here, under the obfuscated name the app calls: f() message id, q() title, i() content, t() custom params,
// o() skip content.
package com.vivo.push.e;

import java.util.Map;

public class b {

    private final long msgId;
    private final String title;
    private final String content;
    private final String skipContent;
    private final Map<String, String> params;

    public b(long msgId, String title, String content, String skipContent, Map<String, String> params) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.skipContent = skipContent;
        this.params = params;
    }

    public long f() {
        return msgId;
    }

    public String q() {
        return title;
    }

    public String i() {
        return content;
    }

    public Map<String, String> t() {
        return params;
    }

    public String o() {
        return skipContent;
    }

    @Override
    public String toString() {
        return "UPSNotificationMessage{msgId=" + msgId + ", title=" + title + ", content=" + content
                + ", skipContent=" + skipContent + ", params=" + params + "}";
    }
}
