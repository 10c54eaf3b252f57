// Stand-in for the AdGate Media SDK, which can't be had here: the wall has loaded.
package com.adgatemedia.sdk.network;

public interface OnOfferWallLoadSuccess {
    void onOfferWallLoadSuccess();
}
