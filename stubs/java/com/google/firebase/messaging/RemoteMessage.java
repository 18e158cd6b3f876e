/*
 * Stand-in for Firebase's RemoteMessage (firebase-messaging, not available here): a message made
 * from the extras of the intent that started the FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_MESSAGE_TYPE = "message_type";

    private final String from;
    private final String messageType;
    private final Map<String, String> data = new HashMap<>();

    /**
     * "from" and "message_type" fill getFrom and getMessageType; every other String extra is a
     * data entry.
     */
    @SuppressWarnings("deprecation")
    RemoteMessage(Bundle extras) {
        from = extras.getString(KEY_FROM);
        messageType = extras.getString(KEY_MESSAGE_TYPE);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !KEY_FROM.equals(key) && !KEY_MESSAGE_TYPE.equals(key)) {
                data.put(key, (String) value);
            }
        }
    }

    /** The data entries; empty, never null, when there are none. */
    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", messageType=" + messageType + ", data=" + data + "}";
    }
}
