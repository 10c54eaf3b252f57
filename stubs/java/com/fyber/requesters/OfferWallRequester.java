// Stand-in for the Fyber SDK, which can't be had here: answers on the main thread with an offer
// wall Intent (action Fyber.ACTION_OFFER_WALL) when Fyber was started, an error otherwise.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;

public final class OfferWallRequester {
    private final RequestCallback callback;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public void request(Context context) {
        Fyber fyber = Fyber.getStarted();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fyber == null) {
                callback.onRequestError(new RequestError("Fyber was not started"));
            } else {
                callback.onAdAvailable(new Intent(Fyber.ACTION_OFFER_WALL)
                        .putExtra("appId", fyber.getAppId()).putExtra("userId", fyber.getUserId()));
            }
        });
    }
}
