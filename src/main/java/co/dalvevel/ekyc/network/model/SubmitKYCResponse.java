/*
 * Reply to a KYC submission that carries only a next-step token.
 */
package co.dalvevel.ekyc.network.model;

public final class SubmitKYCResponse extends ProcessResponse {

    public SubmitKYCResponse(String nextStepToken) {
        super(nextStepToken);
    }
}
