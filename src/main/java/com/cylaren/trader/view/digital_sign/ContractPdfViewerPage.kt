/*
 * Activity that shows a contract PDF from a Uri passed in its intent, with a checkbox the user
 * must tick before confirming. onCreate reads the extras first, then inflates the layout, seeds
 * the checkbox, and wires the UI in initUi. The confirm button's enabled state always mirrors the
 * checkbox. Confirming sets RESULT_OK and leaves the page, so the caller learns the contract was
 * accepted.
 */
package com.cylaren.trader.view.digital_sign

import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import activity.BaseActivity
import com.cylaren.asatrader.R
import util.ViewUtils
import app.ui.binding.ActivityPdfContractBinding

class ContractPdfViewerPage : BaseActivity() {

    private var contractChecked: Boolean = false
    private var contractPath: Uri? = null
    private lateinit var pdfContractBinding: ActivityPdfContractBinding

    /**
     * Fills contractChecked and contractPath from the intent; a missing boolean extra gives false
     * and a missing Uri gives null.
     */
    private fun readIntent() {
        try {
            contractChecked = intent.getBooleanExtra("isContractChecked", false)
            // On API 33 and later the typed getParcelableExtra is used; older releases fall back
            // to the deprecated untyped overload.
            contractPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("contractPath", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>("contractPath")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception while reading the extras closes the page.
            finish()
        }
    }

    private fun initUi(binding: ActivityPdfContractBinding) {
        setActionBarTitleRes(R.string.read_tos)
        // Loads whatever Uri readIntent stored, so readIntent must run before this.
        pdfContractBinding.pdfViewer.fromUri(contractPath).load()
        binding.confirmButton.setOnClickListener {
            val confirmContract = binding.contractCheckBox.isChecked
            // Only a ticked checkbox yields RESULT_OK; otherwise the user is asked to confirm the
            // terms and stays on the page.
            if (confirmContract) {
                setResult(RESULT_OK)
                onBackPressed()
            } else {
                showMessageRes(R.string.confirm_trust_tos)
            }
        }

        // Sets the starting state here because the change listener below is attached after the
        // checkbox was already seeded in onCreate.
        binding.confirmButton.isEnabled = contractChecked

        binding.contractCheckBox.apply {
            setOnCheckedChangeListener { b, c ->
                binding.confirmButton.isEnabled = c
            }
            // Moves the theme's multiple-choice check indicator to the right of the text, as a
            // right-side compound drawable.
            setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                theme.obtainStyledAttributes(intArrayOf(android.R.attr.listChoiceIndicatorMultiple)).getDrawable(0),
                null
            )
            typeface = ViewUtils.getTypeface(context)
            // An empty StateListDrawable replaces the default button, so only the right-side
            // indicator shows.
            buttonDrawable = StateListDrawable()
            background = null
            text = getString(R.string.read_contract_well)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntent()
        pdfContractBinding = ActivityPdfContractBinding.inflate(layoutInflater)
        setContentView(pdfContractBinding.root)
        // Runs before initUi attaches the change listener, so this call does not itself toggle the
        // button; initUi sets the button's state from contractChecked.
        pdfContractBinding.contractCheckBox.setChecked(contractChecked)
        initUi(pdfContractBinding)
    }
}
