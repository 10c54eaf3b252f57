// Stand-in for the TapResearch SDK, which can't be had here: placements come back ready (code
// placementCode) once configured with a non-blank API key, not ready (-1) otherwise.
package com.tapr.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TapResearch {
    private static final TapResearch INSTANCE = new TapResearch();
    private static boolean configured;
    static Context appContext;
    /** Code given to placements once configured; TRPlacement.DISABLED makes the app turn the provider off. */
    public static int placementCode = TRPlacement.READY;
    private String userIdentifier;

    private TapResearch() {}

    public static void configure(String apiKey, Activity activity) {
        configured = apiKey != null && !apiKey.trim().isEmpty();
        appContext = activity.getApplicationContext();
    }

    public static TapResearch getInstance() {
        return INSTANCE;
    }

    public void setUniqueUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void initPlacement(String placementId, PlacementListener listener) {
        int code = configured ? placementCode : TRPlacement.NOT_READY;
        String user = userIdentifier;
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onPlacementReady(new TRPlacement(placementId, code, user)));
    }
}
