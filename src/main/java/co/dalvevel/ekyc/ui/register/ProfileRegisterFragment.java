/*
 * Collects a mobile number, validates it, and submits it to a RegisterViewModel shared with the
 * host activity, moving to the verification screen on success. onViewCreated binds the layout,
 * setupViews wires the accept button and field validation, and observeViewModel subscribes to the
 * result for the view's lifetime. A tap on accept either shows an input error or notifies the
 * listener, disables the button and calls register. onRegisterResult re-enables the button on
 * error, reports finished requests, and passes each result to IntentHelper.
 */
package co.dalvevel.ekyc.ui.register;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.navigation.fragment.FragmentKt;

import co.dalvevel.ekyc.R;
import co.dalvevel.ekyc.network.model.ProfileRegisterResponse;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import co.dalvevel.ekyc.databinding.ProfileRegisterBinding;

import java.util.LinkedHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import co.dalvevel.ekyc.profile.ProfileListener;
import co.dalvevel.ekyc.profile.RegisterViewModel;

import co.dalvevel.ekyc.repository.component.ApiResult;
import co.dalvevel.ekyc.repository.component.Response;

import co.dalvevel.ekyc.util.InputValidation;
import co.dalvevel.ekyc.util.IntentHelper;
import util.ViewUtils;

/**
 * Asks for the mobile number and submits it for registration.
 */
public final class ProfileRegisterFragment extends ProfileFragment {
    /**
     * Resolved from the activity's ViewModelStore, so other fragments of the same activity that
     * resolve RegisterViewModel this way get this instance.
     */
    public final Lazy viewModelLazy = LazyKt.lazy(
            LazyThreadSafetyMode.NONE,
            new RegisterViewModelResolver(this, new RegisterActivityResolver(this))
    );
    public ProfileRegisterBinding binding;
    public LinkedHashMap _$_findViewCache = new LinkedHashMap<>();

    public ProfileRegisterFragment() {
        super(R.layout.fragment_profile_register);
    }

    public final void setupViews() {
        final MaterialButton btnAccept = this.getBinding().btnAccept;
        // Enabled on every view creation, so a button left disabled by an earlier submit works
        // again when the view is rebuilt.
        ViewUtils.enable(btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ProfileRegisterFragment.onAcceptClick(ProfileRegisterFragment.this, it);
            }
        });
        TextInputEditText etMobile = this.getBinding().etMobile;
        // The same isValidMobileNumber rule that onAcceptClick applies, here through
        // MobileNumberChecker.
        InputValidation.attachValidator(etMobile, this.getBinding().tilMobile, MobileNumberChecker.INSTANCE);
    }

    /**
     * Observing with the view lifecycle owner removes the observer when the view is destroyed, so
     * no callback touches a stale binding.
     */
    public final void observeViewModel() {
        ((RegisterViewModel) this.viewModelLazy.getValue()).result.observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public final void onChanged(Object it) {
                onRegisterResult(ProfileRegisterFragment.this, (ApiResult) it);
            }
        });
    }

    /**
     * Throws UninitializedPropertyAccessException while binding is unset, before onViewCreated;
     * the return null after it is never reached.
     */
    public final ProfileRegisterBinding getBinding() {
        ProfileRegisterBinding profileRegisterBinding = this.binding;
        if (profileRegisterBinding != null) {
            return profileRegisterBinding;
        }

        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ProfileRegisterBinding bind = ProfileRegisterBinding.bind(view);
        // Must be set before setupViews and observeViewModel, since both read it through
        // getBinding.
        this.binding = bind;

        this.setupViews();
        this.observeViewModel();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this._$_clearFindViewByIdCache();
    }

    /**
     * Invalid input sets an error on tilMobile and sends nothing. Valid input disables the button
     * before register, so a second tap cannot send a duplicate request until onRegisterResult
     * re-enables the button on error.
     */
    public static final void onAcceptClick(ProfileRegisterFragment fragment, View v) {
        if (!InputValidation.isValidMobileNumber(fragment.getBinding().etMobile.getText())) {
            String error = fragment.getString(R.string.error_invalid_mobile_number);
            fragment.getBinding().tilMobile.setError(error);
        } else {
            ProfileListener mListener = fragment.listener;
            if (mListener != null) {
                mListener.onAcceptClicked();
            }

            final MaterialButton mBtnAccept = fragment.getBinding().btnAccept;

            ViewUtils.disable(mBtnAccept);

            String mobileNumber = String.valueOf(fragment.getBinding().etMobile.getText());
            RegisterViewModel viewModel = (RegisterViewModel) fragment.viewModelLazy.getValue();
            viewModel.register(mobileNumber);
        }
    }

    /**
     * Null results are ignored. The error check and the finished check are independent, so an
     * error result that also counts as finished re-enables the button and calls onRequestFinished
     * before IntentHelper handles it.
     */
    public static final void onRegisterResult(final ProfileRegisterFragment fragment, ApiResult apiResult) {
        if (apiResult == null) {
            return;
        }
        // Re-enable the button once the request has failed.
        if (apiResult.status instanceof Response.Error) {
            MaterialButton btnAccept = fragment.getBinding().btnAccept;
            ViewUtils.enable(btnAccept);
        }
        if (apiResult.isFinished()) {
            ProfileListener mListener = fragment.listener;
            if (mListener != null) {
                mListener.onRequestFinished();
            }
        }
        // Every non-null result reaches IntentHelper; whether the navigation callback runs with a
        // ProfileRegisterResponse is decided there.
        IntentHelper.handleResult(fragment, apiResult, new Function1<ProfileRegisterResponse, Unit>() {
            @Override
            public final Unit invoke(ProfileRegisterResponse response) {
                FragmentKt.findNavController(fragment).navigate(R.id.action_profileRegisterFragment_to_profileVerifyFragment);
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public final void _$_clearFindViewByIdCache() {
        this._$_findViewCache.clear();
    }
}
