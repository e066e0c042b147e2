/*
 * Reply to an OTP request with a follow-up code and next-step token.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class RequestOtpV2Response extends ProcessResponse {
    private final String otpFollowupCode;

    public RequestOtpV2Response(String otpFollowupCode, String nextStepToken) {
        super(nextStepToken);
        Intrinsics.checkNotNullParameter(otpFollowupCode, "otpFollowupCode");
        // Unlike RequestOTPResponse, the next-step token is required here too; the check runs
        // after the superclass has stored it.
        Intrinsics.checkNotNullParameter(nextStepToken, "nextStepToken");
        this.otpFollowupCode = otpFollowupCode;
    }

    public final String getOtpFollowupCode() {
        return otpFollowupCode;
    }
}
