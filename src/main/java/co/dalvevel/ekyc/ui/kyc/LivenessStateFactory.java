/*
 * A singleton Function0 that returns a new ChallengeState on each invoke. LivenessFragment's lazy
 * calls it once, so each fragment owns one state.
 */
package co.dalvevel.ekyc.ui.kyc;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import co.dalvevel.ekyc.liveness.ChallengeState;

public final class LivenessStateFactory extends Lambda implements Function0 {

    public static final LivenessStateFactory INSTANCE = new LivenessStateFactory();

    public LivenessStateFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return new ChallengeState();
    }
}
