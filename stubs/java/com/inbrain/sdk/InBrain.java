// Stand-in for the inBrain SDK, which can't be had here: surveys are available when set up with a
// non-blank client id and secret; showing them records the call, starts an Intent with
// action ACTION_SURVEYS and reports success (failure when not set up).
package com.inbrain.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.inbrain.sdk.callback.StartSurveysCallback;
import com.inbrain.sdk.callback.SurveysAvailableCallback;

public final class InBrain {
    public static final String ACTION_SURVEYS = "com.inbrain.sdk.SURVEYS";
    private static final InBrain INSTANCE = new InBrain();
    private boolean setUp;
    private String userId;
    /** How often the surveys were shown. */
    public int shownCount;

    private InBrain() {}

    public static InBrain getInstance() {
        return INSTANCE;
    }

    public void setInBrain(Context context, String clientId, String clientSecret, boolean isS2S, String userId) {
        this.userId = userId;
        setUp = !blank(clientId) && !blank(clientSecret);
    }

    public void areSurveysAvailable(Context context, SurveysAvailableCallback callback) {
        boolean available = setUp;
        post(() -> callback.onSurveysAvailable(available));
    }

    public void showSurveys(Context context, StartSurveysCallback callback) {
        if (!setUp) {
            post(() -> callback.onFail("inBrain is not set up"));
            return;
        }
        shownCount++;
        context.startActivity(new Intent(ACTION_SURVEYS).putExtra("userId", userId));
        post(callback::onSuccess);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
