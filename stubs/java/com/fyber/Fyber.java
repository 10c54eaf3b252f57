// Stand-in for the Fyber SDK, which can't be had here: with() refuses a blank app id; once
// started, an offer wall request answers with an Intent whose action is ACTION_OFFER_WALL.
package com.fyber;

import android.app.Activity;

public final class Fyber {
    public static final String ACTION_OFFER_WALL = "com.fyber.OFFER_WALL";
    private static Fyber started;

    private final String appId;
    private String userId;

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        if (appId == null || appId.trim().isEmpty()) throw new IllegalArgumentException("Fyber app id is blank");
        return new Fyber(appId);
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Fyber start() {
        started = this;
        return this;
    }

    /** The started session, null before start(). */
    public static Fyber getStarted() {
        return started;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }
}
