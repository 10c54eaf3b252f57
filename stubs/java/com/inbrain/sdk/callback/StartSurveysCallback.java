// Stand-in for the inBrain SDK, which can't be had here.
package com.inbrain.sdk.callback;

public interface StartSurveysCallback {
    void onSuccess();
    void onFail(String message);
}
