// Stand-in for the Facebook login SDK, which can't be had here: a local access token.
package com.facebook;

public final class AccessToken {
    private final String token;
    private final long expiresAtMillis;

    public AccessToken(String token, long expiresAtMillis) {
        this.token = token;
        this.expiresAtMillis = expiresAtMillis;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
