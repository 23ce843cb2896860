// Stand-in for Firebase Messaging's RemoteMessage, which no registry serves in the form this app
// calls: the String key/value payload of one push message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(
                data == null ? new HashMap<String, String>() : new HashMap<String, String>(data));
    }

    /**
     * The payload; never null, empty when the message carried no data.
     */
    public Map<String, String> getData() {
        return data;
    }
}
