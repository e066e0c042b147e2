/*
 * The code step of registration takes the SMS code, sends it through a RegisterViewModel and, on
 * success, starts HomeActivity and finishes this activity. The view model comes from a lazy built
 * with RegisterViewModelResolver and RegisterActivityResolver. The listener inherited from
 * ProfileFragment is told when a request starts and when its result arrives, so the host can show
 * and hide its loading view.
 */
package co.dalvevel.ekyc.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import co.dalvevel.ekyc.R;
import co.dalvevel.ekyc.profile.RegisterViewModel;
import co.dalvevel.ekyc.ui.home.HomeActivity;
import co.dalvevel.ekyc.util.IntentHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;

/**
 * Second step of registration: the code sent to the mobile; a right code opens the KYC home.
 */
public final class ProfileVerifyFragment extends ProfileFragment {
    /**
     * NONE means no locking; the value is read only in onViewCreated, on the main thread.
     */
    public final Lazy viewModelLazy = LazyKt.lazy(
            LazyThreadSafetyMode.NONE,
            new RegisterViewModelResolver(this, new RegisterActivityResolver(this))
    );

    public ProfileVerifyFragment() {
        super(R.layout.fragment_profile_verify);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RegisterViewModel viewModel = (RegisterViewModel) viewModelLazy.getValue();
        TextInputEditText etCode = view.findViewById(R.id.etCode);
        MaterialButton btnAccept = view.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(v -> {
            String code = String.valueOf(etCode.getText());
            // An empty entry puts the error on tilCode and sends nothing; the button stays
            // enabled.
            if (code.isEmpty() || etCode.getText() == null) {
                ((TextInputLayout) view.findViewById(R.id.tilCode)).setError(getString(R.string.error_empty_sms_code));
                return;
            }
            // The button stays disabled until verifyResult delivers, so a second tap cannot send
            // the code again meanwhile.
            btnAccept.setEnabled(false);
            if (listener != null) listener.onAcceptClicked();
            viewModel.verify(code);
        });
        // Any result, success or error, re-enables the button and hides the loading. With no
        // onError given, handleResult shows failures in an error dialog.
        viewModel.verifyResult.observe(getViewLifecycleOwner(), result -> {
            if (listener != null) listener.onRequestFinished();
            btnAccept.setEnabled(true);
            IntentHelper.handleResult(this, result, response -> {
                startActivity(new Intent(requireContext(), HomeActivity.class));
                // Finishing takes the registration screen off the back stack, so Back from home
                // does not return to code entry.
                requireActivity().finish();
                return Unit.INSTANCE;
            });
        });
    }
}
