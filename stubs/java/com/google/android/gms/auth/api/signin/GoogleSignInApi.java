// Stand-in for Google Play services sign-in, which can't be had here: signs in one local account
// (email, displayName below). Test hooks, on Auth.GoogleSignInApi: signInRefused makes every
// sign-in fail; signedIn says whether silent sign-in succeeds (signOut/revokeAccess clear it, an
// accepted sign-in Intent result sets it). getSignInIntent returns an Intent with action
// ACTION_SIGN_IN that already carries the account; deliver it back as the activity result data.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.LOCAL_SIGN_IN";
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;

    public volatile boolean signInRefused = false;
    public volatile boolean signedIn = true;
    public volatile String email = "player@localhost";
    public volatile String displayName = "Local Player";

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (!signInRefused) new GoogleSignInAccount(email, displayName).writeTo(intent);
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = signInRefused || data == null ? null : GoogleSignInAccount.readFrom(data);
        if (account == null) return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "sign-in refused"));
        signedIn = true;
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }

    public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        boolean ok = !signInRefused && signedIn && client != null && client.isConnected();
        return new PendingResult<>(ok
                ? new GoogleSignInResult(new GoogleSignInAccount(email, displayName), Status.RESULT_SUCCESS)
                : new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED, "sign-in required")));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = false;
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        signedIn = false;
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
