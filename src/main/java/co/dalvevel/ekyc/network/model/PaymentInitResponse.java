/*
 * Reply to starting a payment, carrying a payment follow-up code, an optional redirect URL and the
 * next-step token.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class PaymentInitResponse extends ProcessResponse {
    private final String paymentFollowupCode;
    private final String redirectUrl;

    public PaymentInitResponse(String paymentFollowupCode, String redirectUrl, String nextStepToken) {
        super(nextStepToken);
        // Only the follow-up code is required; redirectUrl and nextStepToken may be null, so
        // callers must handle a missing redirect.
        Intrinsics.checkNotNullParameter(paymentFollowupCode, "paymentFollowupCode");
        this.paymentFollowupCode = paymentFollowupCode;
        this.redirectUrl = redirectUrl;
    }

    public final String getPaymentFollowupCode() {
        return paymentFollowupCode;
    }

    public final String getRedirectUrl() {
        return redirectUrl;
    }
}
