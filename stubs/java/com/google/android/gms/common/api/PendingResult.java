// Stand-in for Google Play services, which can't be had here: a result that is already there;
// callbacks get it on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    public interface ResultCallback<R> {
        void onResult(R result);
    }

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public boolean isDone() {
        return true;
    }

    public boolean isCanceled() {
        return false;
    }

    public R get() {
        return result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
