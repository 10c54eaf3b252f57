// Stand-in for Google Play services sign-in, which can't be had here: the entry points; see
// GoogleSignInApi for the local account it signs in.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    /** Key under which GoogleApiClient.Builder.addApi takes the sign-in options. */
    public static final Object GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {}
}
