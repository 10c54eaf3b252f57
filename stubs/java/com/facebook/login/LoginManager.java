// Stand-in for the Facebook login SDK, which can't be had here: holds the local login. Test hook:
// loginRefused makes LoginButton report a cancel.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    public volatile boolean loginRefused = false;
    public volatile AccessToken currentAccessToken;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
