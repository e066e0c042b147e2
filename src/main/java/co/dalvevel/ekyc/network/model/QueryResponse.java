/*
 * Process-step reply to a query, holding a status string, a Boolean result and the highest face
 * match score, plus the next-step token.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.gson.annotations.SerializedName;

public final class QueryResponse extends ProcessResponse {
    /**
     * Gson reads and writes this field under the JSON key "status"; the Java name differs so it
     * stays apart from BaseResponse's myStatus.
     */
    @SerializedName("status")
    private final String queryStatus;
    private final Boolean result;
    private final Double faceMatchMaxScore;

    public QueryResponse(String queryStatus, Boolean result, Double faceMatchMaxScore, String nextStepToken) {
        super(nextStepToken);
        this.queryStatus = queryStatus;
        this.result = result;
        this.faceMatchMaxScore = faceMatchMaxScore;
    }

    public /* synthetic */ QueryResponse(String queryStatus, Boolean result, Double faceMatchMaxScore, String nextStepToken, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 defaults result to FALSE and bit 4 sets the score to null; queryStatus and
        // nextStepToken are always passed as given, so mask 6 yields FALSE with no score.
        this(queryStatus, (i & 2) != 0 ? Boolean.FALSE : result, (i & 4) != 0 ? null : faceMatchMaxScore, nextStepToken);
    }

    public final Double getFaceMatchMaxScore() {
        return faceMatchMaxScore;
    }

    public final String getQueryStatus() {
        return queryStatus;
    }

    public final Boolean getResult() {
        return result;
    }
}
