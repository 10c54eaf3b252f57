// Stand-in for Firebase Cloud Messaging, which can't be had here: a message's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getExtras() {
        return bundle;
    }
}
