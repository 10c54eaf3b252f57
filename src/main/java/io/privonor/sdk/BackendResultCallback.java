/*
 * Adapts a RequestExecutor result callback to BackendClient. It carries the request id and the
 * request, and passes a successful result to the outer client's handleResponse along with that
 * client's context. Failures are logged under the "PrivonorBackend" tag.
 */
package io.privonor.sdk;

class BackendResultCallback implements RequestExecutor.ResultCallback {
    final int requestId;
    final BackendClient.BackendRequest request;
    final BackendClient outer;

    BackendResultCallback(BackendClient outer, int id, BackendClient.BackendRequest backendRequest) {
        this.outer = outer;
        this.requestId = id;
        this.request = backendRequest;
    }

    @Override
    public void onResult(RequestExecutor.ApiResult apiResult) {
        // An exception from handleResponse is logged here instead of propagating to the caller of
        // onResult.
        try {
            this.outer.handleResponse(this.requestId, apiResult, this.outer.context, this.request);
        } catch (Exception e) {
            PrivonorLog.error("PrivonorBackend", "Error running results", e);
        }
    }

    @Override
    public void onError(Exception exc) {
        PrivonorLog.error("PrivonorBackend", "Error running results", exc);
    }
}
