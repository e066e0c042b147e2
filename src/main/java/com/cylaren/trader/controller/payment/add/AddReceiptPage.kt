/*
 * Builds a cash receipt from several inputs and sends it with ReceiptRepository.addReceipt. The
 * receipt type is picked from types loaded once at start, and the broker account from a list
 * fetched on every tap. It also takes an amount, a declaration number, an optional description and
 * source account, and a photo copied into the cache directory. The file and the query travel
 * together in an UploadFileQuery; on success the screen finishes with RESULT_OK.
 */
package com.cylaren.trader.controller.payment.add

import activity.BaseActivity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.data.bankaccount.BrokerBankAccountRepository
import app.dto.BrokerAccountDto
import app.dto.ReceiptQuery
import app.dto.RequestType
import app.media.DialogHelper
import app.network.UploadFileQuery
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatDate
import com.cylaren.trader.controller.helper.extension.parseAmount
import trader.repository.request.ReceiptRepository
import java.io.File
import java.util.Date

/** A cash receipt: type, amount, the broker account paid into, its numbers and a photo, saved by ReceiptRepository. */
class AddReceiptPage : BaseActivity() {
    /**
     * Empty until the types request succeeds; tapping earlier opens an empty list.
     */
    private var types: List<RequestType> = emptyList()
    private var type: RequestType? = null
    private var account: BrokerAccountDto? = null
    private var image: File? = null
    /**
     * Registered as a field, while the activity is being constructed, so the registration happens
     * before the activity starts, as the result API requires.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { onImagePicked(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_receipt)
        setActionBarTitleRes(R.string.new_receipt)
        // No loading indicator is shown; a failure leaves types empty and shows a toast.
        ReceiptRepository().getReceiptTypes().enableErrorToast().runOn(lifecycleScope, this).onSuccess { types = it }
        findViewById<EditText>(R.id.typeEditText).setOnClickListener {
            pick(types.map { it.title }) { type = types[it]; findViewById<EditText>(R.id.typeEditText).setText(types[it].title) }
        }
        findViewById<EditText>(R.id.accountEditText).setOnClickListener {
            // Accounts are fetched again on each tap, with an empty string argument, and the
            // picked index maps into that same list.
            BrokerBankAccountRepository().getBrokerAccounts("").enableLoading().enableErrorToast().runOn(lifecycleScope, this)
                .onSuccess { accounts ->
                    pick(accounts.map { it.bankAccountTitle }) { account = accounts[it]; findViewById<EditText>(R.id.accountEditText).setText(accounts[it].bankAccountTitle) }
                }
        }
        findViewById<View>(R.id.receiptImageView).setOnClickListener { pickImage.launch("image/*") }
        findViewById<View>(R.id.submitButton).setOnClickListener { submit() }
    }

    /**
     * The dialog's position is passed to onPick as an index into the same titles list.
     */
    private fun pick(titles: List<String>, onPick: (Int) -> Unit) =
        DialogHelper.showListDialog(this, ArrayList(titles), object : DialogHelper.OptionSelectListener {
            override fun onItemSelected(position: Int) = onPick(position)
        })

    private fun onImagePicked(uri: Uri) {
        // The file has a fixed name, so each pick overwrites the previous copy, and image always
        // points at that one file.
        val file = File(cacheDir, "receipt.jpg")
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        image = file
        findViewById<ImageView>(R.id.receiptImageView).setImageBitmap(BitmapFactory.decodeFile(file.path))
    }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()

    private fun submit() {
        val amount = findViewById<EditText>(R.id.amountEditText).text.parseAmount()
        val file = image
        val selectedType = type
        val selectedAccount = account
        // Type, account, a positive amount, a photo and a non-blank declaration number are
        // required; the description and source account may be empty.
        if (selectedType == null || selectedAccount == null || amount <= 0 || file == null || text(R.id.declarationNumberEditText).isBlank()) {
            showMessageRes(R.string.fill_all_fields)
            return
        }
        // Ids and the amount go as strings, and the date comes from formatDate of the current
        // time.
        val query = ReceiptQuery(
            selectedType.id.toString(), text(R.id.descriptionEditText), amount.toString(), selectedAccount.bankAccountId.toString(),
            text(R.id.declarationNumberEditText), text(R.id.sourceAccountEditText), Date().formatDate()
        )
        // The file is declared as image/jpeg whatever format was picked.
        ReceiptRepository().addReceipt(UploadFileQuery(file, query, type = "image/jpeg")).enableLoading().enableErrorToast()
            .runOn(lifecycleScope, this)
            .onSuccess { if (it) { setResult(RESULT_OK); finish() } else showMessageRes(R.string.error_occurred) }
    }
}
