// Stand-in for the Tapjoy SDK, which can't be had here: set-user-id result.
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();
    void onSetUserIDFailure(String error);
}
