// Stand-in for the Privonor SDK, which can't be had here: init result.
package io.privonor.sdk;

public interface PrivonorInitialisationListener {
    void onInitialisationFinished();
    void onInitialisationError(Exception exception);
}
