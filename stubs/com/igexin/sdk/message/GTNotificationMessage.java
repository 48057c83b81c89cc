/*
 * Stand-in for the Getui SDK's notification message, filled by the SDK.
 */
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
