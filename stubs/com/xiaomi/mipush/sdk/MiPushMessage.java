/*
 * Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), not the real SDK: a pushed message.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private final String title;
    private final String description;
    /**
     * Readable only via toString here, unlike the SDK's getContent() and getters.
     */
    private final String content;

    public MiPushMessage(String title, String description, String content) {
        this.title = title;
        this.description = description;
        this.content = content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ", description=" + description + ", content=" + content + "}";
    }
}
