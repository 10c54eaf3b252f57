// Stand-in for the TapResearch SDK, which can't be had here.
package com.tapr.sdk;

public interface PlacementListener {
    void onPlacementReady(TRPlacement placement);
}
