package co.dalvevel.ekyc.util

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.dalvevel.ekyc.R
import co.dalvevel.ekyc.repository.component.ApiResult
import co.dalvevel.ekyc.repository.component.ErrorInfo
import co.dalvevel.ekyc.repository.component.Response
import co.dalvevel.ekyc.ui.shared.dialog.DialogHelper
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/** How the module's screens act on a request's result and start their requests. */
object IntentHelper {
    /** Success gives the data to [onSuccess]; an error goes to [onError], or else is shown in an error dialog. */
    @JvmStatic @JvmOverloads
    fun <T> handleResult(
        fragment: Fragment,
        result: ApiResult<T>,
        onSuccess: ((T?) -> Unit)? = null,
        onError: ((ErrorInfo) -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
    ) {
        // Loading and progress statuses do nothing here; only a finished result is acted on.
        when (val status = result.status) {
            is Response.Success -> onSuccess?.invoke(status.data)
            is Response.Error -> if (onError != null) onError(status.error) else showError(fragment.childFragmentManager, fragment.requireContext(), status.error, onDismiss)
            else -> Unit
        }
    }

    /** As [handleResult], but an error is always shown before [onError] runs. */
    @JvmStatic @JvmOverloads
    fun <T> handleResultWithError(
        fragment: Fragment,
        result: ApiResult<T>,
        onSuccess: ((T?) -> Unit)? = null,
        onError: ((ErrorInfo) -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
    ) {
        // The dialog is shown here.
        val status = result.status
        if (status is Response.Error) showError(fragment.childFragmentManager, fragment.requireContext(), status.error, onDismiss)
        // The empty onError fallback stops handleResult from showing the same error a second time.
        handleResult(fragment, result, onSuccess, onError ?: {}, onDismiss)
    }

    /**
     * The connection text stands in when the error has no message. negativeAction runs onDismiss
     * on any close but the button.
     */
    fun showError(fm: FragmentManager, context: Context, error: ErrorInfo, onDismiss: (() -> Unit)?) =
        DialogHelper.errorDialog {
            message = error.message ?: context.getString(R.string.kyc_error_connection)
            negativeAction = onDismiss
        }.show(fm, null)

    /** Opens the file in another app, through the app's FileProvider ("<package>.provider"). */
    @JvmStatic
    fun openFile(context: Context, file: File) {
        // The authority must match the FileProvider declared for "<package>.provider", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        // The read grant lets the viewing app open the content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, context.contentResolver.getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** Runs a request in the view model's scope. */
    @JvmStatic
    fun launch(viewModel: ViewModel, block: suspend CoroutineScope.() -> Unit) = viewModel.viewModelScope.launch(block = block)
}

/** The KYC flow host's handling of a request: data to [onSuccess]; a failure is shown and, with [changeState], goes to [onFailure]. */
fun <T> handleApiResult(
    fm: FragmentManager,
    result: ApiResult<T>,
    onSuccess: (T?) -> Unit,
    onFailure: (ErrorInfo) -> Unit,
    changeState: Boolean,
) {
    // Without changeState a failure is only shown, and onFailure does not run.
    when (val status = result.status) {
        is Response.Success -> onSuccess(status.data)
        is Response.Error -> if (changeState) onFailure(status.error) else DialogHelper.errorDialog { message = status.error.message }.show(fm, null)
        else -> Unit
    }
}

/** The checks of the module's form fields. */
object InputValidation {
    /**
     * Eleven digits starting with 09, e.g. 09123456789.
     */
    private val mobile = Regex("^09\\d{9}$")
    /** National card serial: a digit, a Latin letter, eight digits. */
    private val serial = Regex("^\\d[A-Za-z]\\d{8}$")
    private val nationalCode = Regex("^\\d{10}$")

    @JvmStatic fun isEmpty(text: CharSequence?) = text.isNullOrEmpty()
    @JvmStatic fun isValid(text: CharSequence?) = text != null && serial.matches(text)
    @JvmStatic fun isValidMobileNumber(text: CharSequence?) = text != null && mobile.matches(text)

    /** A national code: ten digits whose last is the check digit of the first nine. */
    @JvmStatic fun isValidNationalCode(text: CharSequence?): Boolean {
        if (text == null || !nationalCode.matches(text)) return false
        // Weights run 10 down to 2. For 123456789: 10+18+24+28+30+30+28+24+18 = 210, and 210 % 11
        // = 1.
        val sum = (0 until 9).sumOf { (text[it] - '0') * (10 - it) } % 11
        val check = text[9] - '0'
        // A remainder below 2 is the check digit itself (so 1234567891 passes); otherwise it is 11
        // − remainder, e.g. 5 needs 6.
        return if (sum < 2) check == sum else check == 11 - sum
    }

    /** Clears the field's error once its text passes [check] again. */
    @JvmStatic
    fun attachValidator(editText: EditText, layout: TextInputLayout?, check: (CharSequence) -> Boolean) =
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // A null text is checked as empty. This only clears the error and never sets one.
                if (check(s ?: "")) layout?.error = null
            }
        })
}

/** The version line of the splash. */
object VersionProvider {
    @JvmStatic
    fun getVersionText(context: Context): String {
        val name = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // versionName fills the format argument of kyc_version.
        return context.getString(R.string.kyc_version, name)
    }
}
