/*
 * Request body asking for an OTP with a request id, national code and Sejam code. All three values
 * are required, and the constructor throws if any of them is null.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class RequestOtpV2Request extends BaseRequest {
    private final String requestId;
    private final String nationalCode;
    private final String sejamCode;

    public RequestOtpV2Request(String requestId, String nationalCode, String sejamCode) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        Intrinsics.checkNotNullParameter(nationalCode, "nationalCode");
        Intrinsics.checkNotNullParameter(sejamCode, "sejamCode");
        this.requestId = requestId;
        this.nationalCode = nationalCode;
        this.sejamCode = sejamCode;
    }

    public final String getNationalCode() {
        return nationalCode;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final String getSejamCode() {
        return sejamCode;
    }
}
