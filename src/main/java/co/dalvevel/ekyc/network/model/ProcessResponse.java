/*
 * Base for replies inside a multi-step process, holding the token for the next step, which may be
 * null.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ProcessResponse extends BaseResponse {
    private final String nextStepToken;

    public ProcessResponse() {
        // Mask 1 selects the default, so a process response built this way has a null next-step
        // token.
        this(null, 1, null);
    }

    public ProcessResponse(String nextStepToken) {
        this.nextStepToken = nextStepToken;
    }

    public /* synthetic */ ProcessResponse(String nextStepToken, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : nextStepToken);
    }

    public final String getNextStepToken() {
        return nextStepToken;
    }
}
