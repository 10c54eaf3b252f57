// Stand-in for the Privonor SDK, which can't be had here: init succeeds for a non-blank app key;
// the offer wall Intent has action ACTION_OFFER_WALL. This stand-in runs no process of its own.
package io.privonor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class Privonor {
    public static final String ACTION_OFFER_WALL = "io.privonor.sdk.OFFER_WALL";
    private static boolean initialized;
    private static String userId;

    private Privonor() {}

    public static final class Options {
        private String userId;

        public Options setUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }

    public static boolean isPrivonorProcess() {
        return false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Activity activity, String appKey, Options options, PrivonorInitialisationListener listener) {
        boolean ok = appKey != null && !appKey.trim().isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = ok;
            userId = options == null ? null : options.userId;
            if (listener == null) return;
            if (ok) listener.onInitialisationFinished();
            else listener.onInitialisationError(new IllegalArgumentException("Privonor app key is blank"));
        });
    }

    public static boolean canShowOfferwall(Context context) {
        return initialized;
    }

    public static Intent getOfferwallIntent(Context context) {
        if (!initialized) throw new IllegalStateException("Privonor is not initialised");
        return new Intent(ACTION_OFFER_WALL).putExtra("userId", userId);
    }
}
