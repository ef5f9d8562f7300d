// Stand-in for Firebase Cloud Messaging (a push service that no registry serves): one push.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Built from the extras of the push intent: "collapse_key" and the data pairs (every other extra). */
public class RemoteMessage {

    public static final String EXTRA_COLLAPSE_KEY = "collapse_key";

    private final String collapseKey;
    private final Map<String, String> data = new HashMap<>();

    RemoteMessage(Bundle extras) {
        collapseKey = extras.getString(EXTRA_COLLAPSE_KEY);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!EXTRA_COLLAPSE_KEY.equals(key) && value != null) {
                data.put(key, value.toString());
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }
}
