/*
 * Queues runnables on the main thread's looper, at once or after a delay, from any calling thread.
 */
package com.unity3d.scar.adapter.common;

import android.os.Handler;
import android.os.Looper;

public class Utils {

    public static void runOnUiThread(Runnable runnable) {

        runOnUiThread(runnable, 0L);
    }

    public static void runOnUiThread(Runnable runnable, long delayMillis) {

        // Even with zero delay, the runnable is queued and never run directly, also when called
        // from the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
