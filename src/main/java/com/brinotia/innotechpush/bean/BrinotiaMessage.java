package com.brinotia.innotechpush.bean;

/**
 * A push message as the app's PushReciver gets it, whatever channel brought it.
 */
public class BrinotiaMessage {

    private String messageId;
    private String title;
    private String content;
    /** The sender's custom key-values, as a JSON object. */
    private String custom;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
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
}
