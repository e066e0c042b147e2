/*
 * Base for server replies, holding a status code, an error and a message that can be read and
 * changed, and a success test on the status.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class BaseResponse {
    private int myStatus;
    private String error, message;

    public BaseResponse() {
        // Mask 7 sets all three default bits, so a new response starts with status 200 and a null
        // error and message.
        this(0, null, null, 7, null);
    }

    public BaseResponse(int myStatus, String error, String message) {
        this.myStatus = myStatus;
        this.error = error;
        this.message = message;
    }

    public /* synthetic */ BaseResponse(int myStatus, String error, String message, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Each bit of i picks a default: bit 1 gives status 200, bit 2 a null error, bit 4 a null
        // message; for example, i = 2 keeps the given status and message but drops the error.
        this((i & 1) != 0 ? 200 : myStatus, (i & 2) != 0 ? null : error, (i & 4) != 0 ? null : message);
    }

    public final int getMyStatus() {
        return myStatus;
    }

    public final void setMyStatus(int myStatus) {
        this.myStatus = myStatus;
    }

    public final String getError() {
        return error;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccessful$ekyc_release() {
        // Both 200 and 0 count as success; 0 is also the value myStatus holds if it was never
        // assigned.
        return (myStatus == 200 || myStatus == 0);
    }
}
