// Stand-in for the Tapjoy SDK, which can't be had here: tracks the placement whose content is on screen.
package com.tapjoy;

public final class TJPlacementManager {
    static TJPlacement showing;

    private TJPlacementManager() {}

    public static void dismissContentShowing(boolean force) {
        TJPlacement p = showing;
        showing = null;
        if (p != null && p.listener != null) p.listener.onContentDismiss(p);
    }
}
