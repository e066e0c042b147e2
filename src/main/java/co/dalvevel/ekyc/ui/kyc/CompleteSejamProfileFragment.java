/*
 * Collects an optional ID-card serial and a captcha code, submits them through KycViewModel, and
 * reacts to the completion and captcha results. The LiveData observers are registered once in
 * onCreate with the fragment as lifecycle owner, and the click and captcha listeners are wired in
 * onViewCreated once views exist. Accept validates the input, disables the whole view and launches
 * a CompleteSejamProfileRequest. completeResult then re-enables the view and either moves on,
 * opens a dialog, or asks for a fresh OTP and captcha through sendCompleteOtp, whose answer
 * arrives on captchaResult and is shown in the CaptchaView.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import co.dalvevel.ekyc.repository.component.ApiResult;
import co.dalvevel.ekyc.repository.component.ErrorInfo;

import co.dalvevel.ekyc.network.model.CaptchaResponse;
import co.dalvevel.ekyc.network.model.CaptchaStep;
import co.dalvevel.ekyc.network.model.CompleteSejamProfileResponse;
import co.dalvevel.ekyc.ui.shared.dialog.HelpDialog;
import co.dalvevel.ekyc.widget.CaptchaView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import co.dalvevel.ekyc.ui.shared.dialog.DialogHelper;

import java.util.LinkedHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


import co.dalvevel.ekyc.util.InputValidation;
import co.dalvevel.ekyc.util.IntentHelper;
import util.ViewUtils;

import co.dalvevel.ekyc.viewmodel.CompleteSejamProfileRequest;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class CompleteSejamProfileFragment extends KYCFragment {
    /**
     * LazyThreadSafetyMode.NONE skips locking, so the view model is built on the first
     * getViewModel call and that first call must come from a single thread, here the main thread
     * of the lifecycle callbacks.
     */
    public final Lazy viewModel$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewModelInitializer(this, new ActivityProvider(this)));
    /**
     * Maps a view id to the View found under the current root view, so repeated findCachedView
     * calls skip findViewById; it is emptied in onDestroyView.
     */
    public LinkedHashMap viewCache3 = new LinkedHashMap();

    public CompleteSejamProfileFragment() {
        super(R.layout.fragment_complete_sejam_profile);
    }

    /**
     * Help-link click handler: shows a new HelpDialog on the child fragment manager under the tag
     * "HelpDialog".
     */
    public static final void onViewCreated$lambda$1(CompleteSejamProfileFragment completeSejamProfileFragment, View view) {
        DialogFragment fragment = new HelpDialog();
        FragmentManager childFragmentManager = completeSejamProfileFragment.getChildFragmentManager();
        Intrinsics.checkNotNullExpressionValue(childFragmentManager, "childFragmentManager");
        fragment.show(childFragmentManager, "HelpDialog");
    }

    /**
     * The first call runs ViewModelInitializer, and later calls return the same instance.
     */
    public final KycViewModel getViewModel() {
        return (KycViewModel) this.viewModel$delegate.getValue();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // Listeners need the inflated hierarchy, so they are attached here and not in onCreate,
        // where findCachedView would still return null.
        setupListeners();
    }

    public final void setupListeners() {
        // findCachedView returns null when the id is not in the layout, hence the null checks on
        // the button and help link.
        MaterialButton materialButton = (MaterialButton) findCachedView(R.id.btnAccept);
        if (materialButton != null) {
            materialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CompleteSejamProfileFragment.onViewCreated$lambda$0(CompleteSejamProfileFragment.this, view);
                }
            });
        }
        MaterialTextView materialTextView = (MaterialTextView) findCachedView(R.id.tvHelpIdSerial);
        if (materialTextView != null) {
            materialTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CompleteSejamProfileFragment.onViewCreated$lambda$1(CompleteSejamProfileFragment.this, view);
                }
            });
        }
        TextInputEditText etSerial = (TextInputEditText) findCachedView(R.id.etSerial);
        // Unlike the button, the serial field is required: a missing etSerial fails this check
        // with an exception.
        Intrinsics.checkNotNullExpressionValue(etSerial, "etSerial");
        // SerialValidator accepts blank text, so the field shows no error while it is left empty.
        InputValidation.attachValidator(etSerial, (TextInputLayout) findCachedView(R.id.tilIdSerial), SerialValidator.INSTANCE);
        ((CaptchaView) findCachedView(R.id.captchaView)).setOnRequestNewCaptcha(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                invoke2();
                return Unit.INSTANCE;
            }

            public final void invoke2() {
                // A refresh request from the captcha view goes through the same path as an error
                // retry, with the flag forced to true.
                CompleteSejamProfileFragment.sendCompleteOtp(CompleteSejamProfileFragment.this, true);
            }
        });
    }

    /**
     * Accept handler. A blank serial skips validation entirely; a non-blank serial that
     * InputValidation rejects sets the field error and stops. The request is sent only when the
     * CaptchaView reports a valid code, otherwise the click does nothing here.
     */
    public static final void onViewCreated$lambda$0(final CompleteSejamProfileFragment completeSejamProfileFragment, View view) {
        Editable valueOf = ((TextInputEditText) completeSejamProfileFragment.findCachedView(R.id.etSerial)).getText();
        if (!InputValidation.isEmpty(valueOf != null ? StringsKt.trim((CharSequence) valueOf) : null)) {
            Editable valueOf2 = ((TextInputEditText) completeSejamProfileFragment.findCachedView(R.id.etSerial)).getText();
            if (!InputValidation.isValid(valueOf2 != null ? StringsKt.trim((CharSequence) valueOf2) : null)) {
                ((TextInputLayout) completeSejamProfileFragment.findCachedView(R.id.tilIdSerial)).setError(completeSejamProfileFragment.getString(R.string.error_invalid_serial));
                return;
            }
        }
        if (((CaptchaView) completeSejamProfileFragment.findCachedView(R.id.captchaView)).isValid()) {
            completeSejamProfileFragment.notifyRetry();
            View view2 = completeSejamProfileFragment.getView();
            if (view2 != null) {
                // The whole view stays disabled until onCompleteResult re-enables it when the
                // result completes.
                ViewUtils.setEnabled(view2, false);
            }
            KycViewModel viewModel = completeSejamProfileFragment.getViewModel();
            Editable valueOf3 = ((TextInputEditText) completeSejamProfileFragment.findCachedView(R.id.etSerial)).getText();
            String nationalSerialCode = String.valueOf(valueOf3 != null ? StringsKt.trim((CharSequence) valueOf3) : null);
            String captchaCode = ((CaptchaView) completeSejamProfileFragment.findCachedView(R.id.captchaView)).getCaptchaCode();
            // Request takes the view model, the trimmed serial and the captcha code; the trailing
            // argument is null.
            IntentHelper.launch(viewModel, new CompleteSejamProfileRequest(viewModel, nationalSerialCode, captchaCode, null));
        }
    }

    /**
     * Shared retry path: disables the view, collapses the captcha view and asks the view model for
     * a new OTP at the COMPLETE_OTP step, passing the flag through unchanged; onCaptchaResult
     * later re-enables the view.
     */
    public static final void sendCompleteOtp(CompleteSejamProfileFragment completeSejamProfileFragment, boolean z) {
        completeSejamProfileFragment.notifyRetry();
        View view = completeSejamProfileFragment.getView();
        if (view != null) {
            ViewUtils.setEnabled(view, false);
        }
        CaptchaView captchaView = (CaptchaView) completeSejamProfileFragment.findCachedView(R.id.captchaView);
        Intrinsics.checkNotNullExpressionValue(captchaView, "captchaView");
        ViewUtils.collapse(captchaView);
        completeSejamProfileFragment.getViewModel().requestOtp(CaptchaStep.COMPLETE_OTP, z);
    }

    public final void observeViewModel() {
        // The owner is the fragment, not its view lifecycle, so these observers outlive
        // onDestroyView and must be registered only once, which is why this runs from onCreate.
        getViewModel().completeResult.observe(this, (Observer<ApiResult>) apiResult -> onCompleteResult(this, apiResult));
        KycViewModel viewModel = getViewModel();
        // Clearing first means any earlier captcha value is not replayed to the new observer; the
        // resulting null is ignored by onCaptchaResult and makes sendCompleteOtp pass false until
        // a captcha arrives.
        viewModel.captchaResult.setValue(null);
        viewModel.captchaResult.observe(this, (Observer<ApiResult>) apiResult -> onCaptchaResult(this, apiResult));
    }

    /**
     * Runs for every completeResult update; once the result is completed the view disabled by the
     * accept handler is enabled again before the success or error branch runs.
     */
    public static final void onCompleteResult(final CompleteSejamProfileFragment fragment, ApiResult apiResult) {
        if (apiResult.isCompleted()) {
            fragment.notifyContinue();
            View view = fragment.getView();
            if (view != null) {
                ViewUtils.setEnabled(view, true);
            }
        }
        Intrinsics.checkNotNullExpressionValue(apiResult, "networkResponse");
        IntentHelper.handleResultWithError(fragment, apiResult, new Function1<CompleteSejamProfileResponse, Unit>() {
            @Override
            public Unit invoke(CompleteSejamProfileResponse completeSejamProfileResponse) {
                invoke2(completeSejamProfileResponse);
                return Unit.INSTANCE;
            }

            public final void invoke2(CompleteSejamProfileResponse completeSejamProfileResponse) {
                // Example: a response whose next-step token is null, or no response at all, opens
                // the dialog built from SejamProfileDialogContent; only a non-null token navigates
                // to the next step.
                if ((completeSejamProfileResponse != null ? completeSejamProfileResponse.getNextStepToken() : null) == null) {
                    DialogHelper.create(new SejamProfileDialogContent(completeSejamProfileResponse, fragment)).show(fragment.getChildFragmentManager(), (String) null);
                    return;
                }
                KYCFragment kYCFragment = fragment;
                kYCFragment.navigateToNext(kYCFragment);
            }
        }, new Function1<ErrorInfo, Unit>() {
            @Override
            public Unit invoke(ErrorInfo errorInfo) {
                invoke2(errorInfo);
                return Unit.INSTANCE;
            }

            public final void invoke2(ErrorInfo errorInfo) {
                // an error code of -1 does not request a new OTP
                if (!(errorInfo != null && errorInfo.code == -1)) {
                    // The flag is true once a captcha response has been stored after
                    // observeViewModel cleared captchaResult, false before that.
                    CompleteSejamProfileFragment.sendCompleteOtp(fragment, fragment.getViewModel().captchaResult.getValue() != null);
                }
            }
        }, null);
    }

    /**
     * Captcha handler; the null guard is needed because observeViewModel stores null before
     * observing.
     */
    public static final void onCaptchaResult(final CompleteSejamProfileFragment fragment, ApiResult apiResult) {
        if (apiResult == null) {
            return;
        }
        if (apiResult.isCompleted()) {
            View view = fragment.getView();
            if (view != null) {
                ViewUtils.setEnabled(view, true);
            }
            fragment.notifyContinue();
        }
        IntentHelper.handleResult(fragment, apiResult, new Function1<CaptchaResponse, Unit>() {
            @Override
            public Unit invoke(CaptchaResponse captchaResponse) {
                invoke2(captchaResponse);
                return Unit.INSTANCE;
            }

            // Puts the new captcha into the CaptchaView, or null when the response is missing.
            public final void invoke2(CaptchaResponse captchaResponse) {
                ((CaptchaView) fragment.findCachedView(R.id.captchaView)).setCaptcha(captchaResponse != null ? captchaResponse.getCaptcha() : null);
            }
        });
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        observeViewModel();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dropping cached views keeps no references to the destroyed hierarchy, so a recreated
        // view is looked up afresh.
        clearViewCache();
    }

    @Override
    public final void clearViewCache() {
        this.viewCache3.clear();
    }

    @Override
    public final NavController getNavController() {
        return FragmentKt.findNavController(this);
    }

    /**
     * Returns the cached view, else searches the current root view; it returns null before the
     * view exists, after it is destroyed, or when the id is absent, and such misses are not
     * cached, so later calls retry.
     */
    public final View findCachedView(int i) {
        View findViewById;
        View view = (View) this.viewCache3.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null || (findViewById = view2.findViewById(i)) == null) {
            return null;
        }
        this.viewCache3.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }
}
