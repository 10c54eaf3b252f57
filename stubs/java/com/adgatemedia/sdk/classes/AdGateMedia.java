// Stand-in for the AdGate Media SDK, which can't be had here: loadOfferWall succeeds for a
// non-blank wall code and fails otherwise; showing a loaded wall records the call,
// starts an Intent with action ACTION_OFFER_WALL and reports the wall closed.
package com.adgatemedia.sdk.classes;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.adgatemedia.sdk.network.OnOfferWallLoadFailed;
import com.adgatemedia.sdk.network.OnOfferWallLoadSuccess;

import java.util.HashMap;

public final class AdGateMedia {
    public static final String ACTION_OFFER_WALL = "com.adgatemedia.sdk.OFFER_WALL";
    private static final AdGateMedia INSTANCE = new AdGateMedia();

    private String wallCode;
    private String userId;
    /** Wall code of the last wall shown, null before any. */
    public String lastShownWallCode;

    private AdGateMedia() {}

    public interface OnOfferWallClosed {
        void onOfferWallClosed();
    }

    public static AdGateMedia getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debugMode) {}

    public void loadOfferWall(Context context, String wallCode, String userId, HashMap<String, String> subIds,
                              OnOfferWallLoadSuccess onSuccess, OnOfferWallLoadFailed onFailed) {
        boolean ok = !blank(wallCode);
        this.wallCode = ok ? wallCode : null;
        this.userId = userId;
        post(() -> {
            if (ok) onSuccess.onOfferWallLoadSuccess();
            else onFailed.onOfferWallLoadFailed("wall code is blank");
        });
    }

    public void showOfferWall(Context context, OnOfferWallClosed onClosed) {
        if (wallCode == null) return;
        lastShownWallCode = wallCode;
        context.startActivity(new Intent(ACTION_OFFER_WALL).putExtra("wallCode", wallCode).putExtra("userId", userId));
        post(() -> {
            if (onClosed != null) onClosed.onOfferWallClosed();
        });
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
