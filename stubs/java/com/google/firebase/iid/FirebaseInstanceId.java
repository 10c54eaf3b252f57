// Stand-in for Firebase Instance ID, which can't be had here: one stable local id and token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public final class FirebaseInstanceId {
    public static final String LOCAL_TOKEN = "local-instance-token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    public interface InstanceIdResult {
        String getId();
        String getToken();
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Id and token never change here, while Firebase can issue a new token, reported through
     * onNewToken.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult() {
            @Override
            public String getId() {
                return "local-instance";
            }

            @Override
            public String getToken() {
                return LOCAL_TOKEN;
            }
        });
    }
}
