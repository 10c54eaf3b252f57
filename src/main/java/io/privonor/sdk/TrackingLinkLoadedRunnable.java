package io.privonor.sdk;

import org.json.JSONObject;

class TrackingLinkLoadedRunnable implements Runnable {

    final PrivonorActivity activity;

    final String trackingLink;

    TrackingLinkLoadedRunnable(JsBridgeHost.WebCallback webCallback, String trackingLink, PrivonorActivity privonorActivity) {

        this.trackingLink = trackingLink;
        this.activity = privonorActivity;
    }

    @Override
    public void run() {

        // The guard skips the call when the page defines no onTrackingLinkLoaded handler.
        // The link is quoted as a JavaScript string literal so that it cannot break out of the call.
        this.activity.runJavascript("document.onTrackingLinkLoaded && document.onTrackingLinkLoaded(" + JSONObject.quote(this.trackingLink) + ");");
    }
}
