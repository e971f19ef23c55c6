/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging): a data
 * message as its Builder makes it. Such a message carries no notification part.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final String messageId;
    private final String collapseKey;
    private final int ttl;
    private final long sentTime;

    private RemoteMessage(Builder builder) {
        // The Builder's address becomes the sender here, whereas FCM's RemoteMessage.Builder takes
        // it as the recipient, read back with getTo.
        from = builder.from;
        data = new HashMap<>(builder.data);
        messageId = builder.messageId;
        collapseKey = builder.collapseKey;
        ttl = builder.ttl;
        sentTime = System.currentTimeMillis();
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }

    /** Only messages sent with a notification part have one; built data messages return null. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();
        private String messageId;
        private String collapseKey;
        private int ttl;

        /** from: the sender, such as "SENDER_ID@fcm.googleapis.com" */
        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setCollapseKey(String collapseKey) {
            this.collapseKey = collapseKey;
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
