/*
 * Reply to a process step that carries the user's first and last name, gender and Sejam status,
 * plus an optional access token, KYC follow-up code and the next-step token kept by
 * ProcessResponse. Its fields match ValidateOTPResponse, but here gender and sejamStatus are
 * required as well.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class CompleteSejamProfileResponse extends ProcessResponse {
    private final String firstName;
    private final String lastName;
    private final String gender;
    private final String sejamStatus;
    private final String accessToken;
    private final String kycFollowupCode;

    public CompleteSejamProfileResponse(String firstName, String lastName, String gender, String sejamStatus, String accessToken, String kycFollowupCode, String nextStepToken) {
        super(nextStepToken);
        // The name, gender and Sejam status must be non-null or construction throws; accessToken,
        // kycFollowupCode and nextStepToken may be null.
        Intrinsics.checkNotNullParameter(firstName, "firstName");
        Intrinsics.checkNotNullParameter(lastName, "lastName");
        Intrinsics.checkNotNullParameter(gender, "gender");
        Intrinsics.checkNotNullParameter(sejamStatus, "sejamStatus");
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
