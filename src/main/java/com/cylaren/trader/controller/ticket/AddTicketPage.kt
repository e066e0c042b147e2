/*
 * Lets the user fill in a new support ticket with a subject, a location and a description,
 * optionally attach a cropped image, and send it. Tapping the image area opens a content-type
 * picker through CropImageHelper. The crop launcher's result comes back to handleCropResult, which
 * shows the image and stores its URI. On submit the form is checked, any stored image is
 * compressed to a file, and both go to TicketRepository as one UploadFileQuery. A successful
 * upload sets RESULT_OK and closes the page.
 */
package com.cylaren.trader.controller.ticket

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import app.media.DialogHelper
import app.data.repository.ErrorLogger
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.canhub.cropper.CropImageView
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import app.media.Browser
import app.media.CropImageHelper
import app.media.ImageUtils
import app.media.FileUriUtils as UriPaths
import java.io.File
import app.network.UploadFileQuery
import app.context.ViewIds
import app.dto.TicketQuery
import ticket.TicketRepository

class AddTicketPage : BaseActivity() {

    /**
     * Set only by a successful crop. It stays null if no image is chosen, and then the ticket is
     * sent without a file.
     */
    private var selectedImageUri: Uri? = null
    private var cameraHelper: CropImageHelper? = null

    //region Image Selection
    private fun onImagePickClick(view: View) {
        DialogHelper.showContentTypePicker(this, cameraHelper)
    }

    /**
     * Registered in a property initialiser, so registration happens while the activity is
     * constructed and before it starts, as the Activity Result API requires.
     */
    private val cropImageLauncher: ActivityResultLauncher<CropImageContractOptions> =
        registerForActivityResult(CropImageContract(), ::handleCropResult)

    private fun handleCropResult(result: CropImageView.CropResult) {
        // The helper is told of every result, successful or not, before this page reacts. A
        // successful result whose uriContent is null changes nothing.
        cameraHelper?.onCropImageComplete(result)
        if (result.isSuccessful) {
            result.uriContent?.let { showSelectedImage(it) }
        } else {
            showMessageRes(R.string.error_occurred)
        }
    }

    private fun showSelectedImage(uri: Uri) {
        findViewById<ImageView>(ViewIds.ticketImageView).setImageURI(uri)
        selectedImageUri = uri
        // Hides the placeholder hint once the picked image fills the view.
        findViewById<ImageView>(ViewIds.ticketHintImageView).visibility = View.GONE
    }
    //endregion

    //region Submit Action
    private fun onSubmitClick(view: View) {
        if (!isFormValid()) return
        // The compressed copy is what gets uploaded, not the picked URI. The value 600 is passed
        // straight to ImageUtils.compressImage.
        val imageFile = selectedImageUri?.let {
            File(ImageUtils.compressImage(UriPaths.resolvePath(it)!!, 600))
        }
        val ticketQuery = TicketQuery(
            subject = findViewById<EditText>(ViewIds.subjectEditText).text.toString(),
            errorPlace = findViewById<EditText>(ViewIds.locationEditText).text.toString(),
            description = findViewById<EditText>(ViewIds.descriptionEditText).text.toString(),
        )
        TicketRepository()
            .addTickets(UploadFileQuery(imageFile, ticketQuery))
            .runOn(lifecycleScope, this).addHandler(ErrorLogger("addTicketPage"))
            .onSuccess {
                // RESULT_OK is what lets TicketsPage reload its list. On failure the page stays
                // open with the form intact.
                setResult(RESULT_OK)
                finish()
            }
    }

    private fun isFormValid(): Boolean {
        // Checks only the length, so a field holding just a space passes.
        val isValid = mutableListOf(
            findViewById<EditText>(ViewIds.subjectEditText).text,
            findViewById<EditText>(ViewIds.locationEditText).text,
            findViewById<EditText>(ViewIds.descriptionEditText).text,
        ).all { it.isNotEmpty() }

        if (!isValid) {
            showMessageRes(R.string.ticket_fill_form_error)
        }
        return isValid
    }

    //endregion

    //region View Setup
    private fun setupActionBar() {
        setActionBarTitleRes(R.string.new_support_ticket)
        addLeftIcon(R.drawable.icon_call) { onCallClick(it) }
    }

    private fun setupImagePicker() {
        // Must run before the image area can be tapped, because onImagePickClick hands this helper
        // to the picker.
        cameraHelper = CropImageHelper(this, cropImageLauncher, false)
        findViewById<RelativeLayout>(ViewIds.ticketImageLayout)
            .setOnClickListener { onImagePickClick(it) }
    }

    private fun setupSubmitButton() {
        findViewById<CardView>(ViewIds.submitButton)
            .setOnClickListener { onSubmitClick(it) }
    }

    private fun initViews() {
        setupActionBar()
        setupImagePicker()
        setupSubmitButton()

        val subjectEditText = findViewById<EditText>(ViewIds.subjectEditText)
        subjectEditText.requestFocus()

    }
    //endregion

    //region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ticket)
        initViews()
    }
    //endregion

    //region Helpers
    private fun onCallClick(view: View) {
        val phone = getString(R.string.support_phone_number)
        Browser.dial(this, phone)
    }
    //endregion
}
