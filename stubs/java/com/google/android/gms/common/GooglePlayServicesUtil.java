// Stand-in for Google Play services, which can't be had here: an error dialog; OK or back cancels it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage(new ConnectionResult(errorCode).getErrorMessage())
                .setPositiveButton(android.R.string.ok, (d, which) -> d.cancel())
                .setOnCancelListener(cancelListener)
                .create();
    }
}
