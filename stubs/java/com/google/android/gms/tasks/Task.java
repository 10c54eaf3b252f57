// Stand-in for Google Play services' tasks, which can't be had here: a task already done;
// success listeners get the result on the main thread while their activity is alive.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) listener.onSuccess(result);
        });
        return this;
    }
}
