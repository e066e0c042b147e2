/*
 * Reply to an upload, with a request id and next-step token, both of which may be null.
 */
package co.dalvevel.ekyc.network.model;

public final class UploadResponse extends ProcessResponse {
    private final String requestId;

    public UploadResponse(String requestId, String nextStepToken) {
        super(nextStepToken);
        this.requestId = requestId;
    }

    public final String getRequestId() {
        return requestId;
    }
}
