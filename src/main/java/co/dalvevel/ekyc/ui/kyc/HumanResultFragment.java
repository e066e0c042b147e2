/*
 * Shows the outcome of an operator review of the KYC process and lets the user submit an SMS code.
 * The view model comes from the host activity's store through HumanResultActivityProvider, so it
 * is shared with other fragments of that activity. Every onResume disables the accept button and
 * launches a HumanInquiryRequest for the process id in the arguments; inquiryResult then updates
 * the status text and icon through showStatus. Accept submits the code as a SubmitOtpRequest, and
 * a sejamResult success hides the code field and button and shows a status string. Both observers
 * drop results while the fragment is not resumed.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import co.dalvevel.ekyc.repository.component.ApiResult;

import co.dalvevel.ekyc.network.model.InquiryResponse;
import co.dalvevel.ekyc.network.model.InquiryStatus;
import co.dalvevel.ekyc.network.model.SejamInquiryResponse;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import java.util.LinkedHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


import co.dalvevel.ekyc.util.InputValidation;
import co.dalvevel.ekyc.util.IntentHelper;
import util.ViewUtils;

import co.dalvevel.ekyc.viewmodel.HumanInquiryRequest;
import co.dalvevel.ekyc.viewmodel.KycViewModel;
import co.dalvevel.ekyc.viewmodel.SubmitOtpRequest;

public final class HumanResultFragment extends KYCFragment {
    /**
     * Same id-to-View cache as in the other fragments, emptied in onDestroyView.
     */
    public LinkedHashMap viewCache4 = new LinkedHashMap();
    public final Lazy viewModel$delegate;

    public HumanResultFragment() {
        super(R.layout.fragment_human_result);
        HumanResultFragment humanResultFragment = this;
        // The view model is resolved lazily on first use from the activity's ViewModelStore,
        // without locking.
        this.viewModel$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new HumanResultViewModelInitializer(humanResultFragment, new HumanResultActivityProvider(humanResultFragment)));
    }

    public final KycViewModel getViewModel() {
        return (KycViewModel) this.viewModel$delegate.getValue();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        observeViewModel();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        setupViews();
    }

    public final void observeViewModel() {
        // Registered once from onCreate with the fragment as owner, so the observers survive view
        // recreation.
        getViewModel().sejamResult.observe(this, (Observer<ApiResult>) apiResult -> onSejamResult(this, apiResult));
        getViewModel().inquiryResult.observe(this, (Observer<ApiResult>) apiResult -> onInquiryResult(this, apiResult));
    }

    public static final void onSejamResult(final HumanResultFragment fragment, ApiResult apiResult) {
        // LiveData redelivers its last value when the fragment becomes started, which is before it
        // is resumed; this guard drops that stale value.
        if (!fragment.isResumed()) {
            return;
        }
        if (apiResult.isCompleted()) {
            MaterialButton materialButton = (MaterialButton) fragment.findCachedView(R.id.btnAccept);
            Intrinsics.checkNotNullExpressionValue(materialButton, "btnAccept");
            // Re-enables the button that onResume or the accept handler disabled.
            ViewUtils.enable(materialButton);
            fragment.notifyContinue();
        }
        Intrinsics.checkNotNullExpressionValue(apiResult, "response");
        IntentHelper.handleResult(fragment, apiResult, new Function1<SejamInquiryResponse, Unit>() {
            @Override
            public Unit invoke(SejamInquiryResponse sejamInquiryResponse) {
                invoke2(sejamInquiryResponse);
                return Unit.INSTANCE;
            }

            // On success the code field and the accept button are hidden, leaving only the status
            // text.
            public final void invoke2(SejamInquiryResponse sejamInquiryResponse) {
                TextInputLayout textInputLayout = (TextInputLayout) fragment.findCachedView(R.id.tilCode);
                Intrinsics.checkNotNullExpressionValue(textInputLayout, "tilCode");
                ViewUtils.hide(textInputLayout);
                MaterialButton materialButton2 = (MaterialButton) fragment.findCachedView(R.id.btnAccept);
                Intrinsics.checkNotNullExpressionValue(materialButton2, "btnAccept");
                ViewUtils.hide(materialButton2);
                String sejamStatus;
                // A missing response or missing status falls back to the fixed text below.
                if (sejamInquiryResponse == null || (sejamStatus = sejamInquiryResponse.getSejamStatus()) == null) {
                    sejamStatus = "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f";
                }
                ((MaterialTextView) fragment.findCachedView(R.id.tvStatus)).setText(sejamStatus);
            }
        });
    }

    /**
     * Inquiry handler; a null response or null process status leaves the current status display
     * unchanged.
     */
    public static final void onInquiryResult(final HumanResultFragment fragment, ApiResult apiResult) {
        if (!fragment.isResumed()) {
            return;
        }
        if (apiResult.isCompleted()) {
            MaterialButton materialButton = (MaterialButton) fragment.findCachedView(R.id.btnAccept);
            Intrinsics.checkNotNullExpressionValue(materialButton, "btnAccept");
            ViewUtils.enable(materialButton);
            fragment.notifyContinue();
        }
        Intrinsics.checkNotNullExpressionValue(apiResult, "response");
        IntentHelper.handleResult(fragment, apiResult, new Function1<InquiryResponse, Unit>() {
            @Override
            public Unit invoke(InquiryResponse inquiryResponse) {
                invoke2(inquiryResponse);
                return Unit.INSTANCE;
            }

            public final void invoke2(InquiryResponse inquiryResponse) {
                if (inquiryResponse == null) {
                    return;
                }
                InquiryStatus processStatus = inquiryResponse.getProcessStatus();
                if (processStatus == null) {
                    return;
                }
                fragment.showStatus(processStatus);
            }
        });
    }

    public final void showStatus(InquiryStatus inquiryStatus) {
        Pair statusInfo2;
        // Callers only pass non-null statuses; a switch on null would throw NullPointerException,
        // and any value not listed reaches the default and throws.
        switch (inquiryStatus) {
            case WAITING_FOR_MANUAL_INSPECTION:
                statusInfo2 = new Pair(getString(R.string.operator_result_wait), Integer.valueOf(R.drawable.ic_ai_accept_64dp));
                break;
            case ACCEPT:
                statusInfo2 = new Pair(getString(R.string.operator_result_accepted), Integer.valueOf(R.drawable.ic_human_accept_64dp));
                break;
            case REJECT:
                statusInfo2 = new Pair(getString(R.string.operator_result_reject), Integer.valueOf(R.drawable.ic_human_reject_64dp));
                break;
            case SYNCED:
                statusInfo2 = new Pair(getString(R.string.operator_result_synced), Integer.valueOf(R.drawable.ic_human_accept_64dp));
                break;
            case TERMINATED:
                // This is the only case with a literal label instead of a string resource.
                statusInfo2 = new Pair("TERMINATED", Integer.valueOf(R.drawable.ic_ai_reject_64dp));
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // component1 is the label and component2 the drawable id, which Glide loads into ivStatus.
        CharSequence str = (CharSequence) statusInfo2.component1();
        Integer num = (Integer) statusInfo2.component2();
        ((MaterialTextView) findCachedView(R.id.tvStatus)).setText(str);
        Glide.with(this).load(num).into((AppCompatImageView) findCachedView(R.id.ivStatus));
    }

    public final void setupViews() {
        // Shows the status already held in the view model before the fresh inquiry from onResume
        // returns; with no status it shows the waiting text and icon, the same pair as
        // WAITING_FOR_MANUAL_INSPECTION.
        InquiryStatus processStatus = getViewModel().inquiryInfo.processStatus;
        if (processStatus != null) {
            showStatus(processStatus);
        } else {
            ((MaterialTextView) findCachedView(R.id.tvStatus)).setText(getString(R.string.operator_result_wait));
            Glide.with(this).load(Integer.valueOf(R.drawable.ic_ai_accept_64dp)).into((AppCompatImageView) findCachedView(R.id.ivStatus));
        }
        ((MaterialButton) findCachedView(R.id.btnAccept)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HumanResultFragment.setupViews$lambda$4(HumanResultFragment.this, view);
            }
        });
        // The return button is optional in the layout, hence the null check; the accept button and
        // code field are not checked.
        MaterialButton materialButton = (MaterialButton) findCachedView(R.id.btnReturn);
        if (materialButton != null) {
            materialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    HumanResultFragment.setupViews$lambda$5(HumanResultFragment.this, view);
                }
            });
        }
        TextInputEditText etCode = (TextInputEditText) findCachedView(R.id.etCode);
        Intrinsics.checkNotNullExpressionValue(etCode, "etCode");
        // NonEmptyChecker marks the field in error while its text is empty.
        InputValidation.attachValidator(etCode, (TextInputLayout) findCachedView(R.id.tilCode), NonEmptyChecker.INSTANCE);
    }

    public static final void setupViews$lambda$4(HumanResultFragment humanResultFragment, View view) {
        Editable text = ((TextInputEditText) humanResultFragment.findCachedView(R.id.etCode)).getText();
        // Despite its name, this holds a flag: 1 when the text is null or empty, 0 otherwise.
        // Example: "" gives 1 and shows the empty-code error, while " " gives 0 and is submitted,
        // since nothing is trimmed.
        final int length = text == null || text.length() == 0 ? 1 : 0;
        if (length != 0) {
            ((TextInputLayout) humanResultFragment.findCachedView(R.id.tilCode)).setError(humanResultFragment.getString(R.string.error_empty_sms_code));
        } else {
            MaterialButton materialButton = (MaterialButton) humanResultFragment.findCachedView(R.id.btnAccept);
            Intrinsics.checkNotNullExpressionValue(materialButton, "btnAccept");
            // Disabled until a completed sejamResult or inquiryResult enables it again.
            ViewUtils.disable(materialButton);
            humanResultFragment.notifyRetry();
            KycViewModel viewModel = humanResultFragment.getViewModel();
            Editable text2 = ((TextInputEditText) humanResultFragment.findCachedView(R.id.etCode)).getText();
            String otpCode = String.valueOf(text2);
            // Request takes the view model and the raw code text; the trailing argument is null.
            IntentHelper.launch(viewModel, new SubmitOtpRequest(viewModel, otpCode, null));
        }
    }

    /**
     * Return finishes the whole host activity, not just this fragment.
     */
    public static final void setupViews$lambda$5(HumanResultFragment humanResultFragment, View view) {
        humanResultFragment.requireActivity().finish();
    }

    /**
     * Each resume, including a return from the background, disables accept and starts a new
     * inquiry; a missing "ExtraProcessId" argument is passed on as null.
     */
    @Override
    public final void onResume() {
        super.onResume();
        MaterialButton materialButton = (MaterialButton) findCachedView(R.id.btnAccept);
        if (materialButton != null) {
            Intrinsics.checkNotNullParameter(materialButton, "<this>");
            materialButton.setEnabled(false);
        }
        notifyRetry();
        Bundle arguments = getArguments();
        String str = arguments != null ? arguments.getString("ExtraProcessId") : null;
        KycViewModel viewModel = getViewModel();
        IntentHelper.launch(viewModel, new HumanInquiryRequest(str, viewModel, null));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public final void clearViewCache() {
        this.viewCache4.clear();
    }

    @Override
    public final NavController getNavController() {
        return FragmentKt.findNavController(this);
    }

    /**
     * Cached lookup: returns null before the view exists, after destroy or for an absent id, and
     * such misses are not cached.
     */
    public final View findCachedView(int i) {
        View findViewById;
        View view = (View) this.viewCache4.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null || (findViewById = view2.findViewById(i)) == null) {
            return null;
        }
        this.viewCache4.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }
}
