// Stand-in for the TapResearch SDK, which can't be had here: a placement; showing its survey wall
// records the placement, starts an Intent with action ACTION_SURVEY_WALL and reports open, then dismiss.
package com.tapr.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class TRPlacement {
    public static final int NOT_READY = -1;
    public static final int READY = 0;
    public static final int DISABLED = 4;
    public static final String ACTION_SURVEY_WALL = "com.tapr.sdk.SURVEY_WALL";
    /** Id of the placement whose wall was shown last, null before any. */
    public static String lastShownPlacementId;

    private final String placementId;
    private final int placementCode;
    private final String userIdentifier;

    TRPlacement(String placementId, int placementCode, String userIdentifier) {
        this.placementId = placementId;
        this.placementCode = placementCode;
        this.userIdentifier = userIdentifier;
    }

    public interface SurveyWallListener {
        void onSurveyWallOpened(TRPlacement placement);
        void onSurveyWallDismissed(TRPlacement placement);
    }

    public String getPlacementIdentifier() {
        return placementId;
    }

    public int getPlacementCode() {
        return placementCode;
    }

    public boolean isSurveyWallAvailable() {
        return placementCode != NOT_READY && placementCode != DISABLED;
    }

    public void showSurveyWall(SurveyWallListener listener) {
        if (!isSurveyWallAvailable()) return;
        lastShownPlacementId = placementId;
        if (TapResearch.appContext != null) {
            TapResearch.appContext.startActivity(new Intent(ACTION_SURVEY_WALL).putExtra("placementId", placementId)
                    .putExtra("userId", userIdentifier).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (listener == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onSurveyWallOpened(this));
        main.post(() -> listener.onSurveyWallDismissed(this));
    }
}
