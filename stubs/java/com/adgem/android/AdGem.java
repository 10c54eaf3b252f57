// Stand-in for the AdGem SDK, which can't be had here: the wall loads by itself once a callback is
// registered and player metadata is set; showing it records the call, starts an Intent with action
// ACTION_OFFER_WALL, reports it closed, then loads it again.
package com.adgem.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class AdGem {
    public static final String ACTION_OFFER_WALL = "com.adgem.android.OFFER_WALL";
    private static final AdGem INSTANCE = new AdGem();

    private final List<OfferWallCallback> callbacks = new ArrayList<>();
    private PlayerMetadata player;
    private boolean ready;
    /** How often the wall was shown. */
    public int shownCount;

    private AdGem() {}

    public static AdGem get() {
        return INSTANCE;
    }

    public void setPlayerMetaData(PlayerMetadata metadata) {
        player = metadata;
    }

    public void registerOfferWallCallback(OfferWallCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
        load();
    }

    public boolean isOfferWallReady() {
        return ready;
    }

    public void showOfferWall(Context context) {
        if (!ready) return;
        ready = false;
        shownCount++;
        context.startActivity(new Intent(ACTION_OFFER_WALL).putExtra("playerId", player.id));
        post(() -> {
            for (OfferWallCallback c : new ArrayList<>(callbacks)) c.onOfferWallClosed();
            load();
        });
    }

    private void load() {
        if (player == null) return;
        post(() -> {
            if (ready) return;
            ready = true;
            for (OfferWallCallback c : new ArrayList<>(callbacks)) c.onOfferWallStateChanged(OfferWallCallback.STATE_READY);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
