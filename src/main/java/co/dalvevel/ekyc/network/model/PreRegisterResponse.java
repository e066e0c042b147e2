/*
 * Reply with a required token; it uses the no-argument ProcessResponse constructor, so its
 * next-step token is always null.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class PreRegisterResponse extends ProcessResponse {
    private final String token;

    public PreRegisterResponse(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        this.token = token;
    }

    public final String getToken() {
        return token;
    }
}
