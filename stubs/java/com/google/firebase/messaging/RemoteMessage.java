// Stand-in for Firebase Cloud Messaging, which can't be had here in the form the app is written
// for: a push message and its data payload.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

import android.os.Bundle;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /** Each string extra of the delivered intent is one entry of the data payload. */
    public RemoteMessage(Bundle extras) {
        if (extras == null)
            return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String)
                data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
