/*
 * Reply to profile registration, carrying a required reference string that must be non-null.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileRegisterResponse extends BaseResponse {
    private final String reference;

    public ProfileRegisterResponse(String reference) {
        Intrinsics.checkNotNullParameter(reference, "reference");
        this.reference = reference;
    }

    public final String getReference() {
        return reference;
    }
}
