package com.unity3d.scar.adapter.common;

import android.os.Handler;
import android.os.Looper;

public class T0gcqs9nphY {

    public static void dAZTj (Runnable runnable) {

        R8kb6zsJG0u(runnable, 0L);
    }

    public static void R8kb6zsJG0u(Runnable runnable, long delayMillis) {

        // A Handler on the main looper means the runnable always runs on the UI thread, whichever
        // thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayMillis);
    }
}
