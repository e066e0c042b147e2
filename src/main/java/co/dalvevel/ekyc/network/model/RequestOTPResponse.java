/*
 * Reply to an OTP request, carrying a follow-up code that must be non-null, and a next-step token
 * that may be null.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class RequestOTPResponse extends ProcessResponse {
    private final String otpFollowupCode;

    public RequestOTPResponse(String otpFollowupCode, String nextStepToken) {
        super(nextStepToken);
        Intrinsics.checkNotNullParameter(otpFollowupCode, "otpFollowupCode");
        this.otpFollowupCode = otpFollowupCode;
    }

    public final String getOtpFollowupCode() {
        return otpFollowupCode;
    }
}
