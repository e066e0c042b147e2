/*
 * Validator that accepts text of length one or more; whitespace counts as content, and a null
 * argument fails the parameter check.
 */
package co.dalvevel.ekyc.ui.kyc;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NonEmptyChecker extends Lambda<Boolean> implements Function1<CharSequence, Boolean> {
    public static final NonEmptyChecker INSTANCE = new NonEmptyChecker();

    public NonEmptyChecker() {
        super(1);
    }

    @Override
    public final Boolean invoke(CharSequence it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return Boolean.valueOf(it.length() > 0);
    }
}
