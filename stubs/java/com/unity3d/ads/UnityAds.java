// Stand-in for the Unity Ads SDK, which can't be had here: initialize succeeds for a non-blank game
// id; no placement has an ad until setReady(placementId) gives it one (a stand-in for the ad
// network's fill); show() uses the ad up, records the placement and reports start, then a
// completed finish, on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR }

    private static final List<IUnityAdsListener> listeners = new ArrayList<>();
    private static final Set<String> filled = new HashSet<>();
    private static boolean initialized;
    private static IUnityAdsListener initListener;
    /** Placements shown, in order. */
    public static final List<String> shownPlacements = new ArrayList<>();

    private UnityAds() {}

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        initListener = listener;
        initialized = gameId != null && !gameId.trim().isEmpty();
        post(() -> {
            if (!initialized) {
                for (IUnityAdsListener l : copy()) l.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "game id is blank");
                return;
            }
            for (String p : new ArrayList<>(filled)) for (IUnityAdsListener l : copy()) l.onUnityAdsReady(p);
        });
    }

    /** Gives a placement an ad; once initialized, listeners hear onUnityAdsReady on the main thread. */
    public static void setReady(String placementId) {
        filled.add(placementId);
        post(() -> {
            if (initialized && filled.contains(placementId)) for (IUnityAdsListener l : copy()) l.onUnityAdsReady(placementId);
        });
    }

    public static boolean isReady(String placementId) {
        return initialized && filled.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (!isReady(placementId)) {
            post(() -> {
                for (IUnityAdsListener l : copy()) l.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId + " is not ready");
            });
            return;
        }
        filled.remove(placementId);
        shownPlacements.add(placementId);
        post(() -> {
            for (IUnityAdsListener l : copy()) l.onUnityAdsStart(placementId);
            for (IUnityAdsListener l : copy()) l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }

    public static void addListener(IUnityAdsListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    private static List<IUnityAdsListener> copy() {
        List<IUnityAdsListener> all = new ArrayList<>(listeners);
        if (initListener != null) all.add(0, initListener);
        return all;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
