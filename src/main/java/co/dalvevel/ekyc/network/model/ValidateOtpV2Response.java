/*
 * Reply to OTP validation that carries a required Sejam status string and the next-step token,
 * which may be null.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class ValidateOtpV2Response extends ProcessResponse {
    private final String sejamStatus;

    public ValidateOtpV2Response(String sejamStatus, String nextStepToken) {
        super(nextStepToken);
        Intrinsics.checkNotNullParameter(sejamStatus, "sejamStatus");
        this.sejamStatus = sejamStatus;
    }

    public final String getSejamStatus() {
        return sejamStatus;
    }
}
