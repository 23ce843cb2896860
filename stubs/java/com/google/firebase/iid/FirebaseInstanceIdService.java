// Stand-in for Firebase Instance ID's FirebaseInstanceIdService, which no registry serves any
// more (the served builds dropped it): a Service whose every start is handed to onTokenRefresh()
// on a worker thread, where subclasses register the new token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseInstanceIdService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Called when the token may have changed. Does nothing by default.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onTokenRefresh();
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
