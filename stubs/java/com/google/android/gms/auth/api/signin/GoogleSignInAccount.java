// Stand-in for Google Play services sign-in, which can't be had here: a local account; its id
// token is "local-" + email, and it has no photo.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInAccount {
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";
    private static final String EXTRA_NAME = "googleSignInAccount.displayName";
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Gives a name-based UUID of the email, so one email always maps to one id, unlike Google
     * sign-in, which returns the account's own id.
     */
    public String getId() {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return "local-" + email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    void writeTo(Intent intent) {
        intent.putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_NAME, displayName);
    }

    static GoogleSignInAccount readFrom(Intent intent) {
        String email = intent.getStringExtra(EXTRA_EMAIL);
        return email == null ? null : new GoogleSignInAccount(email, intent.getStringExtra(EXTRA_NAME));
    }
}
