// Stand-in for the ZXing Barcode Scanner app's AsyncTaskExecInterface, which is app code no
// registry serves: runs an AsyncTask with its arguments (the app supplies the implementation).
package com.google.zxing.client.android.common.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {
    <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
