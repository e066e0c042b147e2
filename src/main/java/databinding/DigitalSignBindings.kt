/*
 * Classes that look up a step layout's views once, in their constructors, and keep them as fields.
 * The inflate factories create a layout with no parent and then bind it. LayoutCaptchaBinding only
 * binds a view it is given, because the captcha block lives inside other layouts under the id
 * captchaView.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.cylaren.asatrader.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

// View bindings of the digital-signature wizard's step layouts (DigitalSignPage).

class LayoutCaptchaBinding(val root: View) {
    /**
     * The three views must exist inside the captcha view passed in, not in the surrounding layout.
     */
    val captchaEditText: EditText = root.findViewById(R.id.captchaEditText)
    val captchaImageView: ImageView = root.findViewById(R.id.captchaImageView)
    /**
     * Bound to the id captchaRefreshView and typed only as View.
     */
    val refreshButton: View = root.findViewById(R.id.captchaRefreshView)

    companion object {
        // Wraps a view that already exists; no inflation happens here.
        fun bind(view: View) = LayoutCaptchaBinding(view)
    }
}

/**
 * Contract selection step: a radio group of contracts, an empty-state text and a next button.
 */
class LayoutSelectContractBinding(val root: View) {
    val emptyTextView: TextView = root.findViewById(R.id.emptyTextView)
    val contractGroup: RadioGroup = root.findViewById(R.id.contractGroup)
    val nextStepButton: Button = root.findViewById(R.id.nextStepButton)

    companion object {
        // Inflated with no parent, so the root's own XML layout params are not applied until the
        // view is added to a container.
        fun inflate(inflater: LayoutInflater) = LayoutSelectContractBinding(inflater.inflate(R.layout.layout_select_contract, null, false))
    }
}

/**
 * Phone step: a list of numbers as radio buttons, a form to add a new number with its own captcha,
 * and the buttons to identify, return to the list or go on.
 */
class LayoutIdentifyCellPhoneBinding(val root: View) {
    val radioGroup: RadioGroup = root.findViewById(R.id.radioGroup)
    val addPhoneNumberTextView: TextView = root.findViewById(R.id.addPhoneNumberTextView)
    val newPhoneNumberForm: LinearLayout = root.findViewById(R.id.newPhoneNumberForm)
    val numberInputLayout: TextInputLayout = root.findViewById(R.id.numberInputLayout)
    val numberEditText: TextInputEditText = root.findViewById(R.id.numberEditText)
    /**
     * The captcha fields are found inside this layout's captchaView block.
     */
    val captchaView = LayoutCaptchaBinding.bind(root.findViewById(R.id.captchaView))
    val identifyButton: Button = root.findViewById(R.id.identifyButton)
    val backToListButton: Button = root.findViewById(R.id.backToListButton)
    val nextStepButton: Button = root.findViewById(R.id.nextStepButton)

    companion object {
        fun inflate(inflater: LayoutInflater) = LayoutIdentifyCellPhoneBinding(inflater.inflate(R.layout.layout_identify_cell_phone, null, false))
    }
}

/**
 * Signing step: the contract PDF details and a button to show it, then the forms to send an OTP
 * after a captcha and to enter it.
 */
class LayoutSignContractBinding(val root: View) {
    val contractPdfDetailView: TextView = root.findViewById(R.id.contractPdfDetailView)
    val showContractPdf: Button = root.findViewById(R.id.showContractPdf)
    val signWithOtpForm: LinearLayout = root.findViewById(R.id.signWithOtpForm)
    val sendOtpForm: LinearLayout = root.findViewById(R.id.sendOtpForm)
    /**
     * A second captcha binding, separate from the one in the phone step.
     */
    val captchaView = LayoutCaptchaBinding.bind(root.findViewById(R.id.captchaView))
    val sendOtpButtonView: Button = root.findViewById(R.id.sendOtpButtonView)
    val putOtpForm: LinearLayout = root.findViewById(R.id.putOtpForm)
    val otpEditText: EditText = root.findViewById(R.id.otpEditText)
    /**
     * The resend control is a TextView, not a Button.
     */
    val resendOtpButtonView: TextView = root.findViewById(R.id.resendOtpButtonView)
    val okButton: Button = root.findViewById(R.id.okButton)
    val stepTwoTextView: TextView = root.findViewById(R.id.stepTwoTextView)

    companion object {
        fun inflate(inflater: LayoutInflater) = LayoutSignContractBinding(inflater.inflate(R.layout.layout_sign_contract, null, false))
    }
}
