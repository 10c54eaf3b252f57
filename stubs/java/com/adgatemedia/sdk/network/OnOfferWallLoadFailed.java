// Stand-in for the AdGate Media SDK, which can't be had here: the wall failed to load.
package com.adgatemedia.sdk.network;

public interface OnOfferWallLoadFailed {
    void onOfferWallLoadFailed(String reason);
}
