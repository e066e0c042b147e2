/*
 * Reply to OTP validation that carries the user's first and last name, gender and Sejam status,
 * plus an optional access token, KYC follow-up code and the next-step token kept by
 * ProcessResponse.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class ValidateOTPResponse extends ProcessResponse {
    private final String firstName;
    private final String lastName;
    private final String gender;
    private final String sejamStatus;
    private final String accessToken;
    private final String kycFollowupCode;

    public ValidateOTPResponse(String firstName, String lastName, String gender,
                               String sejamStatus, String accessToken, String kycFollowupCode, String nextStepToken) {
        super(nextStepToken);
        // Only the two names are required here; gender, sejamStatus, accessToken, kycFollowupCode
        // and nextStepToken may be null, unlike in CompleteSejamProfileResponse.
        Intrinsics.checkNotNullParameter(firstName, "firstName");
        Intrinsics.checkNotNullParameter(lastName, "lastName");
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.sejamStatus = sejamStatus;
        this.accessToken = accessToken;
        this.kycFollowupCode = kycFollowupCode;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final String getGender() {
        return gender;
    }

    public final String getKycFollowupCode() {
        return kycFollowupCode;
    }

    public final String getLastName() {
        return lastName;
    }

    public final String getSejamStatus() {
        return sejamStatus;
    }
}
