// Stand-in for the HMS Push SDK's RemoteMessage (com.huawei.hms.push), which no registry serves here:
// a received message, with only the data payload that the app reads.
package com.huawei.hms.push;

public class RemoteMessage {

    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    /**
     * The message's data payload, as the sender wrote it.
     */
    public String getData() {
        return data;
    }
}
