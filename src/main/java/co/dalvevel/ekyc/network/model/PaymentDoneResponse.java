/*
 * Reply confirming a finished payment, with its follow-up code and the next-step token; both may
 * be null.
 */
package co.dalvevel.ekyc.network.model;

public final class PaymentDoneResponse extends ProcessResponse {
    private final String paymentFollowupCode;

    public PaymentDoneResponse(String paymentFollowupCode, String nextStepToken) {
        super(nextStepToken);
        this.paymentFollowupCode = paymentFollowupCode;
    }

    public final String getPaymentFollowupCode() {
        return paymentFollowupCode;
    }
}
