// Stand-in for the Tapjoy SDK, which can't be had here: connect result.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();
    void onConnectFailure();
}
