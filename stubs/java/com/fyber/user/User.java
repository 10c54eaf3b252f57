// Stand-in for the Fyber SDK, which can't be had here: keeps the GDPR consent given.
package com.fyber.user;

import android.content.Context;

public final class User {
    /** Last consent given, null before any. */
    public static Boolean gdprConsent;

    private User() {}

    public static void setGdprConsent(boolean consent, Context context) {
        gdprConsent = consent;
    }
}
