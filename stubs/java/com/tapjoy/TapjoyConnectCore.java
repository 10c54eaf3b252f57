// Stand-in for the Tapjoy SDK, which can't be had here: tells whether placement content is on screen.
package com.tapjoy;

public final class TapjoyConnectCore {
    private TapjoyConnectCore() {}

    public static boolean isFullScreenViewOpen() {
        return TJPlacementManager.showing != null;
    }
}
