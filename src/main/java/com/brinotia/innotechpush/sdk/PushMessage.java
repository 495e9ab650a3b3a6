package com.brinotia.innotechpush.sdk;

import java.io.Serializable;

/**
 * A message of the own channel, as SocketClientService broadcasts it to PushMessageReceiver.
 */
public class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageId;
    private int appId;
    private String title;
    private String content;
    /** The sender's custom key-values, as a JSON object. */
    private String custom;
    /** 0: a notification the SDK shows; 1 or 2: a pass-through message for the app. */
    private int pass_through;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getPass_through() {
        return pass_through;
    }

    public void setPass_through(int pass_through) {
        this.pass_through = pass_through;
    }

    @Override
    public String toString() {
        return "PushMessage{messageId=" + messageId + ", appId=" + appId + ", title=" + title
                + ", pass_through=" + pass_through + "}";
    }
}
