/*
 * Process-step reply carrying a list of inquiry steps and an access token, with the next-step
 * token kept by ProcessResponse.
 */
package co.dalvevel.ekyc.network.model;

import java.util.List;

public final class InquiryProcessStepResponse extends ProcessResponse {

    private final List<InquiryProcessStep> steps;
    private final String accessToken;

    public InquiryProcessStepResponse(List<InquiryProcessStep> steps, String accessToken, String nextStepToken) {
        super(nextStepToken);
        // The steps list is stored as given, with no null check and no copy.
        this.steps = steps;
        this.accessToken = accessToken;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final List<InquiryProcessStep> getSteps() {
        return steps;
    }
}
