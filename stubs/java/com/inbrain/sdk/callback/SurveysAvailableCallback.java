// Stand-in for the inBrain SDK, which can't be had here.
package com.inbrain.sdk.callback;

public interface SurveysAvailableCallback {
    void onSurveysAvailable(boolean available);
}
