/*
 * Reply to starting a process, carrying the process id, an access token and the next-step token.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.Intrinsics;

public final class StartProcessResponse extends ProcessResponse {
    private final String processId, accessToken;

    public StartProcessResponse(String processId,
                                String accessToken,
                                String nextStepToken) {
        super(nextStepToken);
        // Only processId is required; accessToken and nextStepToken may be null.
        Intrinsics.checkNotNullParameter(processId, "processId");
        this.processId = processId;
        this.accessToken = accessToken;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getProcessId() {
        return processId;
    }
}
