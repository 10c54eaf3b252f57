// Stand-in for the ayeT-Studios publisher SDK, which can't be had here: init succeeds for a
// non-blank app key and reports a zero balance; showing the wall records the
// placement and starts an Intent with action ACTION_OFFER_WALL.
package com.ayetstudios.publishersdk;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ayetstudios.publishersdk.interfaces.UserBalanceCallback;
import com.ayetstudios.publishersdk.messages.SdkUserBalance;

public final class AyetSdk {
    public static final String ACTION_OFFER_WALL = "com.ayetstudios.publishersdk.OFFER_WALL";
    private static boolean initialized;
    /** Placement of the last wall shown, null before any. */
    public static String lastShownPlacement;

    private AyetSdk() {}

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Application application, String userId, UserBalanceCallback callback, String appKey) {
        boolean ok = !blank(appKey);
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = ok;
            if (callback == null) return;
            if (ok) callback.userBalanceInitialized(new SdkUserBalance());
            else callback.initializationFailed();
        });
    }

    public static void showOfferwall(Application application, String placement) {
        if (!initialized) return;
        lastShownPlacement = placement;
        application.startActivity(new Intent(ACTION_OFFER_WALL).putExtra("placement", placement)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
