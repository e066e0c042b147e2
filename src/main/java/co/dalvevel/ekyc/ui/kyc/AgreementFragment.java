/*
 * Runs the agreement step of the KYC flow. When the view is created, the contract text is filled
 * from the shared KycViewModel, loading name and national code from the stored process if they are
 * missing. Scrolling to the end is what enables the checkbox, and the checkbox in turn enables the
 * accept button. Accept either advances the current step or, while uploadRequired is set, shows an
 * upload progress dialog. Upload and sign results arrive through LiveData observers, and a view
 * cache keyed by id is cleared whenever the view is destroyed.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import co.dalvevel.ekyc.network.model.SignContractResponse;
import co.dalvevel.ekyc.network.model.UploadResponse;
import co.dalvevel.ekyc.ui.kyc.dialog.UploadProgressDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import co.dalvevel.ekyc.repository.component.ApiResult;
import co.dalvevel.ekyc.repository.component.ErrorInfo;
import co.dalvevel.ekyc.repository.component.Response;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;

import co.dalvevel.ekyc.util.IntentHelper;
import util.ViewUtils;

import co.dalvevel.ekyc.ui.shared.dialog.DialogHelper;

import java.util.LinkedHashMap;


import co.dalvevel.ekyc.viewmodel.KycViewModel;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import co.dalvevel.ekyc.repository.AgreementRepository;

import co.dalvevel.ekyc.viewmodel.AgreementState;

public final class AgreementFragment extends KYCFragment {
	public static final int DEFAULT_FLAGS;
	/**
	 * Set when accept opens the upload dialog, so that a later successful upload result advances
	 * the step on its own.
	 */
	public boolean uploadPending;
	/**
	 * Maps boxed view ids to views. It is filled only by findCachedView and emptied when the view
	 * is destroyed.
	 */
	public LinkedHashMap viewCache;
	/**
	 * Resolves KycViewModel from the host activity's store, so this fragment shares one instance
	 * with others that resolve it the same way.
	 */
	public final Lazy viewModelLazy;
	/**
	 * Starts true and stays true until a successful upload result arrives, or the "sign"
	 * argument clears it.
	 */
	public boolean uploadRequired;

	static {
		DEFAULT_FLAGS = 0;
	}

	/**
	 * Runs for every agreementUpload emission. Judging by the casts below, handleResult gives the
	 * success handler an UploadResponse and the failure handler an ErrorInfo.
	 */
	public static final void onUploadResult(AgreementFragment fragment, ApiResult result) {
		// Only a successful result clears the flag; loading and failure keep it set.
		fragment.uploadRequired = !result.isSuccessful();
		final class UploadSuccessHandler extends Lambda implements Function1 {
			@Override
			public final Object invoke(Object o) {
				UploadResponse response = (UploadResponse) o;
				AgreementFragment agreementFragment = fragment;
				// A success that arrives before accept was pressed only clears uploadRequired. A
				// later accept then advances directly in onAcceptClicked.
				if (agreementFragment.uploadPending) {
					KycViewModel.processCurrentStep(agreementFragment.getViewModel());
				}
				return Unit.INSTANCE;
			}

			public UploadSuccessHandler() {
				super(1);
			}
		}
		final class UploadFailureHandler extends Lambda implements Function1 {
			@Override
			public final Object invoke(Object o) {
				ErrorInfo error = (ErrorInfo) o;
				// The child fragment manager ties the failure dialog to this fragment rather than
				// to the activity.
				DialogHelper.create(new UploadFailedDialogConfig(fragment, error)).show(fragment.getChildFragmentManager(), null);
				return Unit.INSTANCE;
			}

			public UploadFailureHandler() {
				super(1);
			}
		}
		IntentHelper.handleResult(fragment, result, new UploadSuccessHandler(), new UploadFailureHandler(), null);
	}

	/**
	 * The view lifecycle owner removes these observers when the view is destroyed, so a recreated
	 * view registers fresh ones without doubling callbacks.
	 */
	public final void observeViewModel() {
		getViewModel().agreementUpload.observe(getViewLifecycleOwner(), (Observer<ApiResult>) result -> onUploadResult(this, result));
		getViewModel().agreementSign.observe(getViewLifecycleOwner(), (Observer<ApiResult>) result -> onSignResult(this, result));
	}

	public final void setupViews() {
		// Returns null when the layout has no such id, and the null checks skip the listeners in
		// that case.
		View scrollView = (NestedScrollView) findCachedView(R.id.scrollAgreement);
		if (scrollView != null) {
			ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();
			if (viewTreeObserver != null) {
				viewTreeObserver.addOnScrollChangedListener(() -> onAgreementScrolled(this));
				// A contract that fits the screen gives no scroll event: its layout counts as read to the end.
				viewTreeObserver.addOnGlobalLayoutListener(() -> onAgreementScrolled(this));
			}
		}
		((MaterialCheckBox) findCachedView(R.id.cbAgreement))
				.setOnCheckedChangeListener((button, isChecked) -> onAgreementChecked(this, button, isChecked));
		View acceptButton = (MaterialButton) findCachedView(R.id.btnAccept);
		if (acceptButton != null) {
			acceptButton.setOnClickListener(view -> onAcceptClicked(this, view));
		}
		KycViewModel viewModel = getViewModel();
		// Fill the agreement from the stored process when it has not been filled yet
		if (viewModel.agreement.nationalCode.length() == 0 || viewModel.agreement.firstName.length() == 0) {
			AgreementRepository repository = viewModel.agreementRepository;
			co.dalvevel.ekyc.persistence.entities.Process currentProcess = viewModel.session.process;
			String nationalCode = "";
			String processId;
			// A missing session process or process id becomes an empty string rather than null,
			// and the lookup is still made with it.
			if (currentProcess == null || (processId = currentProcess.getProcessId()) == null) {
				processId = "";
			}
			co.dalvevel.ekyc.persistence.entities.Process process = repository.processDao.getProcessById(processId);
			AgreementState firstNameState = viewModel.agreement;
			String firstName;
			// Each field falls back to an empty string when the process or the field is null, so
			// the formatted contract text never receives null.
			if (process == null || (firstName = process.getFirstName()) == null) {
				firstName = "";
			}
			firstNameState.firstName = firstName;
			AgreementState lastNameState = viewModel.agreement;
			String lastName;
			if (process == null || (lastName = process.getLastName()) == null) {
				lastName = "";
			}
			lastNameState.lastName = lastName;
			AgreementState nationalCodeState = viewModel.agreement;
			if (process != null) {
				String processNationalCode = process.getNationalCode();
				if (processNationalCode != null) {
					nationalCode = processNationalCode;
				}
			}
			nationalCodeState.nationalCode = nationalCode;
		}
		((MaterialTextView) findCachedView(R.id.tvAgreement)).setText(getString(R.string.agreement_text, getViewModel().agreement.date, getViewModel().agreement.getFullName(), getViewModel().agreement.nationalCode));
	}

	public AgreementFragment() {
		// The layout id goes to the superclass, and no view exists until onViewCreated.
		super(R.layout.fragment_agreement);
		viewCache = new LinkedHashMap<>();
		ActivityProvider activityProvider = new ActivityProvider(this);
		viewModelLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new AgreementViewModelProvider(this, activityProvider));
		uploadRequired = true;
	}

	// Enables the checkbox once the agreement has been scrolled to its end
	public static final void onAgreementScrolled(AgreementFragment fragment) {
		int scrollAgreement = R.id.scrollAgreement;
		ViewGroup group = (NestedScrollView) fragment.findCachedView(scrollAgreement);
		View childAt;
		if (group != null) {
			// NestedScrollView holds at most one direct child, so this is index 0. With no child
			// the index is -1, getChildAt returns null, and nothing changes.
			childAt = group.getChildAt(((NestedScrollView) fragment.findCachedView(scrollAgreement)).getChildCount() - 1);
		} else {
			childAt = null;
		}
		if (childAt != null) {
			int bottom = childAt.getBottom();
			int height = ((NestedScrollView) fragment.findCachedView(scrollAgreement)).getHeight();
			// The check passes once the content bottom is in view. For example, a bottom of 2000
			// with a height of 800 needs scrollY to be at least 1200.
			if (bottom - (((NestedScrollView) fragment.findCachedView(scrollAgreement)).getScrollY() + height) <= 0) {
				View checkBox = (MaterialCheckBox) fragment.findCachedView(R.id.cbAgreement);
				if (checkBox != null) {
					// Enabling is one-way: scrolling back up does not disable the checkbox again.
					checkBox.setEnabled(true);
				}
			}
		}
	}

	/**
	 * When no upload is needed, the step advances at once. Otherwise the flag records the request
	 * and the progress dialog is shown.
	 */
	public static final void onAcceptClicked(AgreementFragment fragment, View view) {
		if (!fragment.uploadRequired) {
			KycViewModel.processCurrentStep(fragment.getViewModel());
		} else {
			// Set before the dialog so that the upload success handler sees the request and
			// advances the step.
			fragment.uploadPending = true;
			new UploadProgressDialog().show(fragment.getChildFragmentManager(), null);
		}
	}

	/**
	 * The accept button follows the checkbox both ways: unchecking disables it again.
	 */
	public static final void onAgreementChecked(AgreementFragment fragment, CompoundButton button, boolean isChecked) {
		((MaterialButton) fragment.findCachedView(R.id.btnAccept)).setEnabled(isChecked);
	}

	/**
	 * The button state is set for every result. On success the button is disabled, so the contract
	 * cannot be signed twice. Any other result calls notifyRetry and re-enables the button.
	 */
	public static final void onSignResult(AgreementFragment fragment, ApiResult result) {
		if (result.isSuccessful()) {
			MaterialButton button = (MaterialButton) fragment.findCachedView(R.id.btnAccept);
			ViewUtils.disable(button);
			fragment.notifyContinue();
		} else {
			fragment.notifyRetry();
			MaterialButton button = (MaterialButton) fragment.findCachedView(R.id.btnAccept);
			ViewUtils.enable(button);
		}
		final class SignSuccessHandler extends Lambda implements Function1 {
			@Override
			public final Object invoke(Object o) {
				SignContractResponse response = (SignContractResponse) o;
				KYCFragment kycFragment = fragment;
				kycFragment.navigateToNext(kycFragment);
				return Unit.INSTANCE;
			}

			public SignSuccessHandler() {
				super(1);
			}
		}
		// Only a success handler is given, so navigation to the next step happens only for a
		// successful sign.
		IntentHelper.handleResult(fragment, result, new SignSuccessHandler());
	}

	@Override
	public final void clearViewCache() {
		viewCache.clear();
	}

	@Override
	public final NavController getNavController() {
		// Finds the controller of the navigation host that contains this fragment.
		return FragmentKt.findNavController(this);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// The cached views belong to the destroyed hierarchy. Keeping them would return stale
		// views after the view is recreated.
		viewCache.clear();
	}

	@Override
	public final void onResume() {
		super.onResume();
		Bundle arguments = getArguments();
		// Missing arguments or a missing key count as false. This only ever clears the flag, and a
		// later failed upload result sets it again.
		if (arguments != null ? arguments.getBoolean("sign", false) : false) {
			uploadRequired = false;
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views and listeners are in place before observing. LiveData delivers to these observers
		// only once the view lifecycle is started, after this method returns.
		setupViews();
		observeViewModel();
	}

	/**
	 * Returns the cached view when present, or otherwise looks it up under the root view. Only
	 * non-null results are cached, so a lookup before the view exists, or for an absent id,
	 * returns null and is retried next time.
	 */
	public final View findCachedView(int id) {
		LinkedHashMap cache = this.viewCache;
		View view = (View) cache.get(id);
		if (view == null) {
			View root = getView();
			if (root != null) {
				view = root.findViewById(id);
				if (view != null) {
					cache.put(id, view);
					return view;
				}
			}
			view = null;
		}
		return view;
	}

	/**
	 * The first call resolves the view model, which requires the fragment to be attached to its
	 * activity.
	 */
	public final KycViewModel getViewModel() {
		return (KycViewModel) viewModelLazy.getValue();
	}
}
