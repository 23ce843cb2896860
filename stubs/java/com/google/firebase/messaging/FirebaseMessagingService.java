// Stand-in for Firebase Messaging's FirebaseMessagingService, which no registry serves in the form
// this app calls (the app overrides the one-build-only zzm(Intent)): a Service that hands each
// start intent to zzm(Intent) on a worker thread; zzm turns the intent extras into a
// RemoteMessage and passes it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Called for each received message. Does nothing by default.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Handles one delivered intent: every non-null extra becomes a String entry of the message
     * data, and the message goes to onMessageReceived.
     */
    @SuppressWarnings("deprecation")
    public void zzm(Intent intent) {
        final Map<String, String> data = new HashMap<String, String>();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            for (final String key : extras.keySet()) {
                final Object value = extras.get(key);
                if (value != null) {
                    data.put(key, value.toString());
                }
            }
        }
        onMessageReceived(new RemoteMessage(data));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        zzm(intent);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
