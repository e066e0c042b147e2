/*
 * Reply to profile verification, carrying a login token that must be non-null.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileVerifyResponse extends BaseResponse {
    private final String loginToken;

    public ProfileVerifyResponse(String loginToken) {
        Intrinsics.checkNotNullParameter(loginToken, "loginToken");
        this.loginToken = loginToken;
    }

    public final String getLoginToken() {
        return loginToken;
    }
}
