// Stand-in for the Pollfish SDK, which can't be had here: initWith reports a received survey for a
// non-blank API key and "not available" otherwise; show() records the call, starts an Intent with
// action ACTION_SURVEY and reports the survey finished.
package com.pollfish.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;

import java.lang.ref.WeakReference;

public final class PollFish {
    public static final String ACTION_SURVEY = "com.pollfish.SURVEY";
    private static ParamsBuilder params;
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static boolean surveyReady;
    /** Whether the survey panel is showing, and how often show() opened it. */
    public static boolean visible;
    public static int shownCount;

    private PollFish() {}

    public static void initWith(Activity activity, ParamsBuilder params) {
        PollFish.activity = new WeakReference<>(activity);
        PollFish.params = params;
        boolean ok = params != null && params.apiKey != null && !params.apiKey.trim().isEmpty();
        surveyReady = false;
        post(() -> {
            if (PollFish.params != params) return;
            surveyReady = ok;
            if (ok && params.received != null) params.received.onPollfishSurveyReceived(new SurveyInfo());
            if (!ok && params != null && params.notAvailable != null) params.notAvailable.onPollfishSurveyNotAvailable();
        });
    }

    public static void show() {
        if (!surveyReady) return;
        surveyReady = false;
        visible = true;
        shownCount++;
        ParamsBuilder p = params;
        Activity a = activity.get();
        if (a != null) a.startActivity(new Intent(ACTION_SURVEY).putExtra("requestUUID", p.requestUUID));
        // Completion is reported on the next main-thread turn, unlike Pollfish, which reports it
        // only once the user finishes the survey.
        post(() -> {
            visible = false;
            if (p.completed != null) p.completed.onPollfishSurveyCompleted(new SurveyInfo());
        });
    }

    public static void hide() {
        visible = false;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class ParamsBuilder {
        final String apiKey;
        String requestUUID;
        PollfishReceivedSurveyListener received;
        PollfishSurveyNotAvailableListener notAvailable;
        PollfishCompletedSurveyListener completed;

        public ParamsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public ParamsBuilder requestUUID(String uuid) {
            requestUUID = uuid;
            return this;
        }

        /**
         * Ignored in this stub; in Pollfish, false serves test surveys instead of live ones.
         */
        public ParamsBuilder releaseMode(boolean releaseMode) {
            return this;
        }

        /**
         * Ignored in this stub; in Pollfish, true hides the Pollfish indicator so the app opens
         * surveys with show().
         */
        public ParamsBuilder customMode(boolean customMode) {
            return this;
        }

        public ParamsBuilder pollfishReceivedSurveyListener(PollfishReceivedSurveyListener l) {
            received = l;
            return this;
        }

        public ParamsBuilder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener l) {
            notAvailable = l;
            return this;
        }

        public ParamsBuilder pollfishCompletedSurveyListener(PollfishCompletedSurveyListener l) {
            completed = l;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }
}
