/*
 * Request body for verifying a profile with the reference from registration and an OTP code.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileVerifyRequest extends BaseRequest {
    private final String reference;
    private final String otpCode;

    public ProfileVerifyRequest(String reference, String otpCode) {
        // Both values must be non-null or construction throws.
        Intrinsics.checkNotNullParameter(reference, "reference");
        Intrinsics.checkNotNullParameter(otpCode, "otpCode");
        this.reference = reference;
        this.otpCode = otpCode;
    }

    public final String getReference() {
        return reference;
    }

    public final String getOtpCode() {
        return otpCode;
    }
}
