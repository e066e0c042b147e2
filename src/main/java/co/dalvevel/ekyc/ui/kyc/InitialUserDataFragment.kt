/*
 * Collects the national code and mobile for a new process through the activity-scoped
 * KycViewModel, so the values are shared with later screens. Accept validates both fields,
 * disables itself, tells the host a request has started, and starts the process. The startResult
 * observer re-enables the button and tells the host the request has ended. On success it also
 * clears the result, moves to the next screen and asks for the completion OTP.
 */
package co.dalvevel.ekyc.ui.kyc

import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import co.dalvevel.ekyc.R
import co.dalvevel.ekyc.network.model.CaptchaStep
import co.dalvevel.ekyc.util.InputValidation
import co.dalvevel.ekyc.util.IntentHelper
import co.dalvevel.ekyc.viewmodel.KycViewModel
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.androidx.viewmodel.ext.android.viewModel

/** First screen of a new process: the national code and mobile, then the process is started. */
class InitialUserDataFragment : KYCFragment(R.layout.fragment_initial_user_data) {
    private val viewModel: KycViewModel by viewModel(ownerProducer = { requireActivity() })

    override fun getNavController(): NavController = findNavController()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etNationalCode = view.findViewById<TextInputEditText>(R.id.etNationalCode)
        val etMobile = view.findViewById<TextInputEditText>(R.id.etMobile)
        val tilNationalCode = view.findViewById<TextInputLayout>(R.id.tilNationalCode)
        val tilMobile = view.findViewById<TextInputLayout>(R.id.tilMobile)
        val btnAccept = view.findViewById<MaterialButton>(R.id.btnAccept)
        // Prefills the fields from the shared view model, so returning to this screen shows what
        // was entered.
        etNationalCode.setText(viewModel.nationalCode)
        etMobile.setText(viewModel.mobile)
        InputValidation.attachValidator(etNationalCode, tilNationalCode, InputValidation::isValidNationalCode)
        InputValidation.attachValidator(etMobile, tilMobile, InputValidation::isValidMobileNumber)
        btnAccept.setOnClickListener {
            // Trimmed before checking and sending, so surrounding spaces do not fail validation.
            val nationalCode = etNationalCode.text?.trim().toString()
            val mobile = etMobile.text?.trim().toString()
            // The national code is checked first, so when both fields are wrong only its error
            // shows.
            when {
                !InputValidation.isValidNationalCode(nationalCode) -> tilNationalCode.error = getString(R.string.kyc_error_national_code)
                !InputValidation.isValidMobileNumber(mobile) -> tilMobile.error = getString(R.string.error_invalid_mobile_number)
                else -> {
                    btnAccept.isEnabled = false
                    notifyRetry()
                    IntentHelper.launch(viewModel) { viewModel.startProcess(nationalCode, mobile) }
                }
            }
        }
        viewModel.startResult.observe(viewLifecycleOwner) { result ->
            if (result == null || !result.isCompleted()) return@observe
            notifyContinue()
            btnAccept.isEnabled = true
            // Clearing startResult before navigating keeps the stale success from navigating again
            // when LiveData replays it to a new observer.
            IntentHelper.handleResult(this, result, onSuccess = {
                viewModel.startResult.value = null
                navigateToNext(this)
                viewModel.requestOtp(CaptchaStep.COMPLETE_OTP, false)
            })
        }
    }
}
