// Stand-in for Google Play services, which can't be had here: connect() reports onConnected on
// the main thread, or onConnectionFailed when the sign-in server client id is blank or the test
// hook connectErrorCode is set to an error.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Test hook: any code but ConnectionResult.SUCCESS makes connect() fail with it. */
    public static volatile int connectErrorCode = ConnectionResult.SUCCESS;

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final GoogleSignInOptions signInOptions;
    private boolean connected;
    private boolean connecting;
    private int attempt;

    private GoogleApiClient(Builder b) {
        callbacks = b.callbacks;
        failedListeners = b.failedListeners;
        signInOptions = b.signInOptions;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        int thisAttempt = ++attempt;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (thisAttempt != attempt) return;
            connecting = false;
            int code = connectErrorCode;
            String clientId = signInOptions == null ? "" : signInOptions.getServerClientId();
            // Play services connects with options that request no id token, but here a null or
            // blank server client id fails with DEVELOPER_ERROR, unless connectErrorCode already
            // gave another code.
            if (code == ConnectionResult.SUCCESS && (clientId == null || clientId.trim().isEmpty())) {
                code = ConnectionResult.DEVELOPER_ERROR;
            }
            if (code != ConnectionResult.SUCCESS) {
                for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) l.onConnectionFailed(new ConnectionResult(code));
                return;
            }
            connected = true;
            for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
        });
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        attempt++;
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private GoogleSignInOptions signInOptions;

        public Builder(Context context) {}

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The api argument is ignored and only the last options are kept, whereas Play services
         * registers each api added.
         */
        public Builder addApi(Object api, GoogleSignInOptions options) {
            signInOptions = options;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
