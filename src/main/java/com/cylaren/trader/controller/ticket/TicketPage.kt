/*
 * Shows one support ticket's reply thread and lets the user post a text reply or a cropped image
 * attachment. The ticket arrives as JSON in the intent extra "data", which TicketsPage writes, and
 * it must parse before any view is set up. TicketRepliesAdapter loads the replies through
 * TicketDetailsRepository and draws them as left or right chat bubbles. Both posting paths send an
 * UploadFileQuery keyed by the ticket's supportCode. On success each one resets the list one
 * second later.
 */
package com.cylaren.trader.controller.ticket

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import app.media.DialogHelper
import app.ui.PaginatedListAdapter
import app.data.repository.ErrorLogger
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.canhub.cropper.CropImageView
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import app.media.CropImageHelper
import app.media.DateUtils
import app.media.JsonUtils
import app.media.ImageUtils
import app.media.FileUriUtils as UriPaths
import app.json.JsonSupport
import java.io.File
import app.network.UploadFileQuery
import app.context.ViewIds
import app.dto.ChatReply as ReplyDto
import app.dto.TicketDetailQuery
import app.dto.Ticket as TicketDto
import ticket.TicketDetailsRepository

class TicketPage : BaseActivity() {

    /**
     * Created in setupAttachButton. handleCropResult reads it, and lateinit throws if it is read
     * before it is set.
     */
    private lateinit var cameraHelper: CropImageHelper
    private lateinit var ticket: TicketDto
    private lateinit var ticketsAdapter: TicketRepliesAdapter

    /**
     * Registered during construction, before the activity starts, as registerForActivityResult
     * requires. Its results go to handleCropResult.
     */
    private val cropImageLauncher: ActivityResultLauncher<CropImageContractOptions> =
        registerForActivityResult(CropImageContract(), ::handleCropResult)

    private fun handleCropResult(result: CropImageView.CropResult) {
        cameraHelper.onCropImageComplete(result)
        if (result.isSuccessful) {
            // A successful crop is sent at once as an attachment reply. There is no preview step
            // on this page.
            result.uriContent?.let { sendAttachment(it) }
        } else {
            showMessageRes(R.string.error_occurred)
        }
    }

    //region Send Reply
    private fun submitReply(view: View) {
        if (!validateReply()) return
        // Text-only reply: the file slot is null and the body is whatever the input field holds.
        TicketDetailsRepository().addDetails(
            UploadFileQuery(
                null, TicketDetailQuery(
                    ticket.supportCode,
                    findViewById<EditText>(ViewIds.editText).text.toString()
                )
            ),
        )
            .runOn(lifecycleScope, this@TicketPage).addHandler(ErrorLogger("ticketPage"))
            .onSuccess {
                refreshReplies()
                // The field is cleared only after success, so a failed send keeps the typed text.
                findViewById<EditText>(ViewIds.editText).setText("")
            }
    }

    private fun validateReply(): Boolean {
        // TextUtils.isEmpty treats null or zero-length text as empty, so text made only of
        // whitespace is allowed through.
        if (TextUtils.isEmpty(findViewById<EditText>(ViewIds.editText).text.toString())) {
            showMessageRes(R.string.ticket_fill_text_error)
            return false
        }
        return true
    }
    //endregion

    //region List Adapter
    inner class TicketRepliesAdapter(activity: Activity, listView: ListView) :
        PaginatedListAdapter(activity, false, false, listView) {

        override fun loadPage(page: Int, onReceivedData: (PageResult?) -> Unit) {
            // The page number is ignored. The whole reply list is fetched in one call and reported
            // with hasMore false, marking it as the last page.
            TicketDetailsRepository().getDetails(ticket.id)
                .runOn(lifecycleScope, this@TicketPage).addHandler(ErrorLogger("ticketPage"))
                .onResult { onReceivedData(null) }
                .onSuccess { tickets ->
                    onReceivedData(PageResult(false, tickets as ArrayList<Any>))
                }
        }

        override fun createItemView(item: Any?, position: Int): View {
            return createReplyView(item as ReplyDto)
        }

    }

    private fun createReplyView(reply: ReplyDto): View {
        // When isFromSide is false the left-hand bubble layout is used, and when it is true the
        // right-hand one.
        val layoutId =
            if (!reply.isFromSide) R.layout.layout_conversation_left else R.layout.layout_conversation_right
        return inflateItem(layoutId).apply {
            findViewById<TextView>(ViewIds.contentTextView).text = reply.reply
            findViewById<TextView>(ViewIds.timeDateTextView).text =
                DateUtils.toPersianDate(reply.dateTime)
        }
    }
    //endregion

    //region Setup
    private fun setupAttachButton() {
        cameraHelper = CropImageHelper(this, this.cropImageLauncher, false)
        findViewById<ImageView>(ViewIds.attachButton)
            .setOnClickListener { onAttachClick(it) }
    }

    private fun onAttachClick(view: View) {
        DialogHelper.showContentTypePicker(this, cameraHelper)
    }

    private fun setupSendButton() {
        findViewById<ImageView>(ViewIds.sendButton).setOnClickListener { submitReply(it) }
    }

    private fun setupList() {
        ticketsAdapter =
            TicketRepliesAdapter(this@TicketPage, findViewById(ViewIds.listView))
        findViewById<ListView>(ViewIds.listView).adapter = ticketsAdapter
    }

    private fun bindTicketInfo() {
        setActionBarTitleRes(R.string.ticket_title)
        // Reads the lateinit ticket, so initViews must run only after loadTicketFromIntent has
        // succeeded.
        findViewById<TextView>(ViewIds.numberTextView).text = ticket.supportCode
        findViewById<TextView>(ViewIds.conditionTextView).text = ticket.stateTitle
    }

    //endregion

    private fun initViews() {
        bindTicketInfo()
        setupList()
        setupSendButton()
        setupAttachButton()
    }

    private fun loadTicketFromIntent(): Boolean {
        return try {
            // A missing extras bundle, a missing "data" key and JSON that does not parse all throw
            // here, and each one ends up as false.
            val json = JsonUtils.parseObject(intent.extras!!.getString("data")!!)
            ticket = JsonSupport.fromJsonObject(json, TicketDto::class.java)
            true
        } catch (e: Exception) {
            false
        }
    }

    //region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)

        // If the ticket is bad or missing, the page closes before initViews runs and the lateinit
        // fields stay unset.
        if (!loadTicketFromIntent()) {
            finish()
            return
        }
        initViews()
    }
    //endregion

    private fun refreshReplies() {
        // Posted through the list view, so ticketsAdapter.reset() runs on the UI thread one second
        // later.
        findViewById<ListView>(ViewIds.listView).postDelayed({
            ticketsAdapter.reset()
        }, 1000L)
    }

    /**
     * Called only with a non-null URI from handleCropResult. A null URI would still send the fixed
     * text with no file.
     */
    private fun sendAttachment(imageUri: Uri?) {
        val imageFile =
            imageUri?.let { File(ImageUtils.compressImage(UriPaths.resolvePath(it)!!, 600)) }

        TicketDetailsRepository().addDetails(
            UploadFileQuery(
                imageFile, TicketDetailQuery(
                    ticket.supportCode,
                    "فایل ضمیمه ارسال شد"
                )
            ),
        )
            .runOn(lifecycleScope, this@TicketPage).addHandler(ErrorLogger("ticketPage"))
            .onSuccess {
                refreshReplies()
            }
    }
}
