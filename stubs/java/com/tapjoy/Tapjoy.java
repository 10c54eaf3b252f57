// Stand-in for the Tapjoy SDK, which can't be had here: connects when given a non-blank SDK key,
// serves placements whose content is ready after a request, and records what was shown.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class Tapjoy {
    private static boolean connected;
    /** Last consent value given to setUserConsent. */
    public static String userConsent;
    /** Names of the placements whose content was shown, in order. */
    public static final List<String> shownPlacements = new ArrayList<>();

    private Tapjoy() {}

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        final boolean ok = !blank(sdkKey);
        connected = ok;
        post(() -> {
            if (listener == null) return;
            if (ok) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
        return true;
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static void setUserID(String userId, TJSetUserIDListener listener) {
        post(() -> {
            if (listener == null) return;
            if (connected && !blank(userId)) listener.onSetUserIDSuccess();
            else listener.onSetUserIDFailure(connected ? "user id is blank" : "Tapjoy is not connected");
        });
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void onActivityStart(Activity activity) {}

    public static void onActivityStop(Activity activity) {}
}
