// Stand-in for Firebase Instance ID, which no registry serves in the form this app calls (the
// served builds are AndroidX ones): a process-wide token source. The token is a random UUID made
// on first use and kept until deleteInstanceId() drops it, after which a new one is made.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Returns this process's token, making one on first use.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    /**
     * Forgets the current token; the next getToken() makes a new one.
     */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
