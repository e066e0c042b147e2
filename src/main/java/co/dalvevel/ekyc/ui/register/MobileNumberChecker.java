/*
 * A stateless predicate handed to InputValidation.attachValidator; invoke boxes the result of
 * InputValidation.isValidMobileNumber for the given text, and INSTANCE is the object
 * ProfileRegisterFragment passes.
 */
package co.dalvevel.ekyc.ui.register;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import co.dalvevel.ekyc.util.InputValidation;

/**
 * Tells whether the entered mobile number is valid.
 */
public final class MobileNumberChecker extends Lambda<Boolean> implements Function1<CharSequence, Boolean> {
    public static final MobileNumberChecker INSTANCE = new MobileNumberChecker();

    public MobileNumberChecker() {
        super(1);
    }

    @Override
    public final Boolean invoke(CharSequence it) {
        return Boolean.valueOf(InputValidation.isValidMobileNumber(it));
    }

}
