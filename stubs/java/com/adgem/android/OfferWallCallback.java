// Stand-in for the AdGem SDK, which can't be had here: offer wall events (no reward is ever reported).
package com.adgem.android;

public interface OfferWallCallback {
    int STATE_READY = 6;

    void onOfferWallStateChanged(int state);
    void onOfferWallReward(int amount);
    void onOfferWallClosed();
}
