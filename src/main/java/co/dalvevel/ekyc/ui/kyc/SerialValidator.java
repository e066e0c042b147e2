/*
 * Accepts text that InputValidation treats as empty or as valid, so a blank serial passes while a
 * non-blank one must be valid.
 */
package co.dalvevel.ekyc.ui.kyc;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import co.dalvevel.ekyc.util.InputValidation;

public final class SerialValidator extends Lambda<Boolean> implements Function1<CharSequence, Boolean> {
    public static final SerialValidator INSTANCE = new SerialValidator();

    public SerialValidator() {
        super(1);
    }

    @Override
    public final Boolean invoke(CharSequence it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return Boolean.valueOf(InputValidation.isEmpty(it) || InputValidation.isValid(it));
    }
}
