// Stand-in for the Tapjoy SDK, which can't be had here: a placement whose content is ready once
// requested on a connected SDK; showing it records the name and reports show, then dismiss.
package com.tapjoy;

public class TJPlacement {
    private final String name;
    final TJPlacementListener listener;
    private boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentReady() {
        return ready;
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public void requestContent() {
        Tapjoy.post(() -> {
            if (!Tapjoy.isConnected()) {
                ready = false;
                if (listener != null) listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
                return;
            }
            ready = true;
            if (listener != null) {
                listener.onRequestSuccess(this);
                listener.onContentReady(this);
            }
        });
    }

    /** Shows ready content once: the content is used up, then shown and dismissed on the main thread. */
    public void showContent() {
        if (!ready) return;
        ready = false;
        Tapjoy.shownPlacements.add(name);
        TJPlacementManager.showing = this;
        Tapjoy.post(() -> {
            if (listener != null) listener.onContentShow(this);
        });
        Tapjoy.post(() -> {
            if (TJPlacementManager.showing == this) TJPlacementManager.dismissContentShowing(false);
        });
    }
}
