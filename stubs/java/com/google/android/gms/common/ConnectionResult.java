// Stand-in for Google Play services, which can't be had here: a failed connection; none has a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int DEVELOPER_ERROR = 10;
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Makes up text from the code here, while Play services returns the message the result was
     * built with, which is often null.
     */
    public String getErrorMessage() {
        return errorCode == DEVELOPER_ERROR ? "sign-in server client id is blank" : "connection error " + errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }
}
