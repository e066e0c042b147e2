/*
 * Lets the user enter a bank account and submit it for online inquiry. On creation it loads the
 * account types and asks whether a captcha is needed, fetching and showing one if it is. Bank and
 * city are picked on search screens started for a result, and their choices are written back in
 * onActivityResult. The submit button builds a query from the text fields plus the stored
 * selections (selectedBank, cityId, selectedBranchIndex, captchaId), validates it and sends it.
 * Depending on the response, the page finishes with RESULT_OK, offers a confirm dialog that
 * reprocesses the request, or shows an error and re-runs the captcha check.
 */
package com.cylaren.trader.controller.bank_account

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.data.bankaccount.BankAccountCaptchaRepository
import app.data.bankaccount.BankAccountRepository
import app.data.bankaccount.BankAccountTypeRepository
import app.data.bankaccount.BankAccountItem as CaptchaResult
import app.data.bankaccount.InquiryResult
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.fromJson
import com.cylaren.trader.controller.helper.extension.show
import app.dto.AccountTypeDto
import app.dto.BankDto
import app.dto.City as CityDto
import app.dto.OnlineBankAccountQuery
import com.google.gson.FieldNamingPolicy
import app.ui.binding.AddBankAccountBinding as AddBankAccountsBinding
import app.media.DialogHelper
import app.network.getErrorBodyField
import helper.UiHelper as TextHelper

class AddBankAccountsPage : BaseActivity() {
    private var binding: AddBankAccountsBinding? = null
    /**
     * Despite the name, this holds the bankAccountTypeCode of the chosen type, not a list
     * position. It stays 0 until a type is picked, and validateInput rejects 0.
     */
    private var selectedBranchIndex: Int = 0
    private var cityId: Int? = null
    private var selectedBank: BankDto? = null
    private var captchaRequired = false
    private var bankNameText: String = ""
    /**
     * Empty until a captcha image loads. buildAccountModel sends it as null while it is empty.
     */
    private var captchaId: String = ""
    /**
     * Filled by loadBranches. The account-type click does nothing while this list is empty.
     */
    private var branches: ArrayList<AccountTypeDto> = arrayListOf()

    private val addAccountUseCase = BankAccountRepository()
    private val captchaUseCase = BankAccountCaptchaRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = AddBankAccountsBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
        initUI(binding)
    }

    private fun initUI(binding: AddBankAccountsBinding) {
        setActionBarTitleRes(R.string.add_new_bank_account)
        markRequiredFields(binding)
        // Clearing the transformation method makes the typed account and sheba numbers show as
        // plain text.
        binding.accountNumberEditText.transformationMethod = null
        binding.shebaNumberEditText.transformationMethod = null
        // Both requests start on creation without waiting for each other. Each registers finish()
        // as its onResult handler.
        loadBranches()
        checkCaptchaRequired(binding)
        binding.bankNameValue.setOnClickListener {
            // Request code 1 is matched in onActivityResult to read back a bank.
            startActivityForResult(
                createIntent(
                    SearchBanksPage::class.java,
                    bundleOf("action" to "return")
                ),
                1
            )
        }
        binding.branchCityValue.setOnClickListener {
            startActivityForResult(
                createIntent(
                    SearchCitiesPage::class.java,
                    bundleOf("action" to "return")
                ),
                2
            )
        }
        binding.accountTypeView.setOnClickListener {
            if (branches.isNotEmpty()) {
                DialogHelper.showListDialog(this, ArrayList(branches.map { it.title }), object :
                    DialogHelper.OptionSelectListener {
                    override fun onItemSelected(i: Int) {
                        // The code, not the index i, is stored and later sent as
                        // bankAccountTypeCode.
                        selectedBranchIndex = branches[i].bankAccountTypeCode
                        binding.accountTypeTextView.text = branches[i].title
                    }
                })
            }
        }
        binding.addNewAccountTextView.setOnClickListener {
            // The model is built before validation, so validation sees the sheba with its "IR"
            // prefix already added.
            val model = buildAccountModel(binding)
            if (validateInput(binding, model)) {
                submitAccount(binding, model)
            }
        }
    }

    private fun markRequiredFields(binding: AddBankAccountsBinding) {
        arrayOf(
            binding.accountTypeKey,
            binding.bankNameKey,
            binding.accountNumberKey,
            binding.shebaNumberKey,
        ).forEach {
            // Colours the "*" inside each label's own text red and the rest with the title colour,
            // marking the four fields validateInput requires.
            TextHelper.highlightDifferentText(
                it,
                it.text.toString(),
                "*",
                R.color.titleText,
                R.color.red,
                null,
                null
            )
        }
    }

    private fun validateInput(
        binding: AddBankAccountsBinding,
        model: OnlineBankAccountQuery
    ): Boolean {
        // A bankCode of 0 means no bank was picked, and a type code of 0 means no type was chosen.
        if (model.accountNumber.isEmpty() || model.sheba.isEmpty() || model.bankCode == 0 || model.bankAccountTypeCode == 0) {
            showMessageRes(R.string.please_fill_stars)
            return false
        }
        // The captcha is demanded only when it is required and an id has been loaded. If no id has
        // been loaded yet, an empty code still passes.
        if (captchaRequired && binding.captchaCodeEditText.text.toString().isEmpty() && captchaId.isNotEmpty()) {
            showMessageRes(R.string.please_enter_captcha_code)
            return false
        }
        // The length includes the 2-character "IR" prefix. For example, typing 22 characters gives
        // 24 and passes, while 21 gives 23 and fails.
        if (model.sheba.length < 24) {
            showMessageRes(R.string.sheba_error)
            return false
        }
        return true
    }

    private fun buildAccountModel(binding: AddBankAccountsBinding): OnlineBankAccountQuery {
        return OnlineBankAccountQuery().apply {
            accountNumber = binding.accountNumberEditText.text.toString()
            // Blank optional fields are sent as null rather than as empty strings.
            bankBranchCode = binding.branchCodeEditText.text.toString().ifEmpty { null }
            bankBranchTitle = binding.branchTitleEditText.text.toString().ifEmpty { null }
            // The typed text is used as it is after the fixed "IR" prefix, so typing the prefix
            // again would double it.
            sheba = "IR" + binding.shebaNumberEditText.text
            // With no bank selected these become "" and 0, and the 0 is what validateInput checks.
            bankOfficialCode = selectedBank?.officialCode ?: ""
            bankCode = selectedBank?.code ?: 0
            bankAccountTypeCode = selectedBranchIndex
            cityCode = cityId
            captcha = binding.captchaCodeEditText.text.toString().ifEmpty { null }
            // The qualified this is needed because the apply receiver has its own captchaId
            // property that would otherwise shadow the activity's field.
            captchaId = this@AddBankAccountsPage.captchaId.ifEmpty { null }
        }
    }

    private fun loadBranches() {
        // onSuccess replaces the whole branches list, while the onResult handler closes the page.
        BankAccountTypeRepository().getBankAccountTypeList()
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { branches = it }
            .onResult { this.finish() }
    }

    private fun checkCaptchaRequired(binding: AddBankAccountsBinding) {
        captchaUseCase.needCaptcha()
            .enableLoading().enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                try {
                    // Only a true answer triggers loadCaptcha. If it is false, no captcha view is
                    // shown and captchaId stays as it was.
                    captchaRequired = it
                    if (captchaRequired) loadCaptcha(binding)
                } catch (e: Exception) {
                    finish()
                }
            }.onResult {
                finish()
            }
    }

    private fun loadCaptcha(binding: AddBankAccountsBinding) {
        // The captcha area is made visible before the request, even if the load then ends the
        // page.
        binding.captchaView.show()
        captchaUseCase.getCaptcha()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                // Only a Success result carries an image. Any other variant, or a null result,
                // closes the page.
                val captcha = (it as? CaptchaResult.Success)?.result
                if (captcha != null) {
                    captchaId = captcha.captchaId
                    // The image arrives as a Base64 string and is decoded to bytes, then to a
                    // bitmap.
                    val data = Base64.decode(captcha.image, Base64.DEFAULT)
                    binding.captchaImageView.setImageBitmap(
                        BitmapFactory.decodeByteArray(
                            data,
                            0,
                            data.size
                        )
                    )
                    // Clears any code typed for an earlier captcha, since a new image replaces it.
                    binding.captchaCodeEditText.text.clear()
                } else {
                    finish()
                }
            }
            .onResult {
                finish()
            }
    }

    private fun submitAccount(binding: AddBankAccountsBinding, model: OnlineBankAccountQuery) {
        addAccountUseCase.addOnlineBankAccountWithInquiry(model)
            .enableLoading()
            .enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess {
                when (it) {
                    is InquiryResult.NeedProcess -> showRetryDialog(it.message) {
                        addAccountUseCase.reprocessAddBankAccount()
                            .runOn(lifecycleScope, this)
                            .onSuccess { result ->
                                if (result is InquiryResult.Error) showMessage(
                                    binding,
                                    result.errorMessage
                                ) else {
                                    setResult(RESULT_OK)
                                    finish()
                                }
                            }.onResult { ex ->
                                showMessage(
                                    binding,
                                    ex.getErrorBodyField("errorMessage")
                                )
                            }
                    }

                    is InquiryResult.Error -> showMessage(binding, it.errorMessage)
                    else -> DialogHelper.showMessageDialog(
                        this,
                        null,
                        getString(R.string.bank_account_added_successfully),
                        getString(R.string.okay)
                    )
                        .setOnDismissListener {
                            // RESULT_OK is set only once the success dialog is dismissed, so the
                            // caller sees the result after the user closes it.
                            setResult(RESULT_OK)
                            finish()
                        }
                }
            }.onResult {
                // The submission's onResult handler re-runs the captcha check, which fetches a new
                // captcha when one is required.
                checkCaptchaRequired(binding)
            }
    }

    private fun showMessage(binding: AddBankAccountsBinding, message: String?) {
        // Falls back to the generic error string when the server gives no message, then re-runs
        // the captcha check.
        this.showMessage(message ?: getString(R.string.error))
        checkCaptchaRequired(binding)
    }

    private fun showRetryDialog(message: String?, callback: () -> Unit) {
        // The lambda before the trailing one closes the page, and the trailing lambda runs
        // callback. The message shown is "" when none is given.
        DialogHelper.showConfirmDialog(
            this,
            null,
            message ?: "",
            null,
            null,
            { finish() }) { callback() }
    }

    // Request code 1 returns a bank, request code 2 returns a city.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Canceled or empty results are ignored, and super.onActivityResult is called only for OK
        // results that carry data.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1 && data.extras != null) {
                // The "model" extra is parsed as JSON with identity field naming. The !! throws if
                // the string is missing.
                selectedBank =
                    data.extras!!.getString("model")!!
                        .fromJson(BankDto::class.java, FieldNamingPolicy.IDENTITY)
                binding?.apply {
                    bankNameValue?.text = selectedBank?.name ?: ""
                }
            }
            if (requestCode == 2 && data.extras != null) {
                // The cast to CityDto throws if the "model" extra is missing, because the safe
                // call then yields null.
                val city = data.extras?.getString("model")
                    ?.fromJson(CityDto::class.java, FieldNamingPolicy.IDENTITY) as CityDto
                binding?.apply {
                    branchCityValue?.text = city.title
                }
                // The city code is kept in cityId and sent as cityCode, which validateInput does
                // not require.
                cityId = city.code
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
