/*
 * Keeps a stored list of poll events in TradingSettings in step with server survey data, counts
 * how often each event id is reached, and runs a multi-step survey dialog once a stored event
 * reports it is completed and not expired. showPullDialog fetches surveys and passes them to
 * mergeEvents and removeEvents. completeEvent bumps execution counts, marks the matching event
 * shown, saves it, then opens showSurveyDialog, whose answers go to uploadResult. Every write
 * reads the whole stored list, changes it and saves it back whole, and events are always matched
 * by id together with version.
 */
package app.ui

import android.app.Dialog
import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.context.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.data.repository.ErrorLogger
import app.data.repository.SurveyRepository
import app.dto.DeletedPoll
import app.dto.Poll
import app.dto.PollQuestion
import app.dto.Question
import app.dto.SurveyDataDto
import app.dto.SurveySubmission
import app.media.ActivityProvider
import app.media.DialogHelper
import app.order3.PollEvent
import app.settings.TradingSettings
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.hideKeyboard
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import user.UserRepository

object AnalyticsTracker {
    /**
     * A getter, so every read and write in this object goes straight to TradingSettings.
     */
    val store get() = TradingSettings

    // Adds polls that are not stored yet and refreshes the stored ones with the same id and version
    fun mergeEvents(list: List<Poll>) {
        val alerts = store.getAlerts().toMutableList()
        for (item in list) {
            // A poll whose id is stored only under another version does not match, so it is added
            // as a separate event and the old version stays until removeEvents drops it.
            val exist = alerts.firstOrNull { it.id == item.qId && it.version == item.version }

            if (exist == null) {
                val event = PollEvent()
                event.id = item.qId
                event.version = item.version
                event.expireDurationInDays = item.passedDays
                event.desiredExecutions = item.executionNumber
                event.questions = item.questions
                alerts.add(event)
            } else {
                // Updates the stored object in place; its shown flag and execution count are kept,
                // and the change is persisted by the single save after the loop.
                val pollItems = item.questions
                exist.expireDurationInDays = item.passedDays
                exist.desiredExecutions = item.executionNumber
                exist.questions = pollItems
            }
        }
        store.saveAlerts(alerts)
    }

    /**
     * Drops every stored event matching both id and version; deleted polls that are not stored
     * change nothing.
     */
    fun removeEvents(list: List<DeletedPoll>) {
        val alerts = store.getAlerts().toMutableList()
        for (item in list) {
            alerts.removeAll { it.id == item.id && it.version == item.version }
        }
        store.saveAlerts(alerts)
    }

    /**
     * The view is hidden while its text changes and ends with show() whatever its previous state.
     */
    fun setTextRes(view: TextView, textRes: Int) {
        view.hide()
        view.setText(textRes)
        view.show()
    }

    fun setTextValue(view: TextView, text: String) {
        view.hide()
        view.text = text
        view.show()
    }

    fun createDialog(): Dialog {
        // Throws if no activity is current.
        val activity = ActivityProvider.activity!!
        val dialog = DialogHelper.showLayoutDialog(activity, R.layout.dialog_survey, ActivityProvider.getColor2(R.color.transparent))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Back and outside touches cannot close it, so only the dialog's own buttons dismiss it;
        // open and close are reported to the listener only when one is set.
        dialog.setCancelable(false)
        dialog.setOnShowListener { DialogHelper.surveyListener?.onSurveyOpened() }
        dialog.setOnDismissListener { DialogHelper.surveyListener?.onSurveyClosed() }
        return dialog
    }

    fun showPullDialog() {
        SurveyRepository()
            .getSurveys(-1)
            .addHandler(ErrorLogger("pullDialog"))
            .runOn(CoroutineScope(Dispatchers.IO), null)
            .onSuccess { dto: SurveyDataDto ->
                mergeEvents(dto.list)
                // Merging runs before removal, so a poll that is both listed and deleted ends up
                // removed.
                removeEvents(dto.deletedSurveys)
            }
    }

    /**
     * pollEvent.questions must not be empty, since the first item is read straight away. Each
     * submit tap answers the item on screen and moves to the next one, and the answers build up in
     * response until the last tap.
     */
    fun showSurveyDialog(pollEvent: PollEvent, isStartDialog: Boolean = true, onResult: (SurveySubmission) -> Unit) {
        var response = ArrayList<Question>()
        var pollItems: List<PollQuestion> = pollEvent.questions
        val dialog = createDialog()

        // Tints layers 1 and 2 of the rating bar's layered drawable; Drawable.setTint needs API
        // 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val ratingStars = dialog.findViewById<RatingBar>(ViewIds.ratingBar)
            val stars = ratingStars.progressDrawable as LayerDrawable
            val color = dialog.context.getColorCompat(R.color.yellow_rating_star)
            stars.getDrawable(1).setTint(color)
            stars.getDrawable(2).setTint(color)
        }

        dialog.findViewById<ImageView>(ViewIds.closeButton).setOnClickListener {
            dialog.dismiss()
        }

        // Close and ignore leave shown as the caller set it, so completeEvent will not offer this
        // event again.
        dialog.findViewById<TextView>(ViewIds.ignoreButton).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<TextView>(ViewIds.laterButton).setOnClickListener {
            // Clearing shown and saving lets a later completeEvent count executions and offer the
            // survey again.
            pollEvent.shown = false
            updateEvent(pollEvent)
            dialog.dismiss()
        }

        dialog.findViewById<TextView>(ViewIds.submitButton).setOnClickListener {
            // Read before the drop below, so the answer belongs to the item currently on screen;
            // an item with a blank id records nothing. For items [intro, q1, outro] the first tap
            // shows q1 as a middle step, the second shows outro as the end step, and the third
            // builds and sends the submission.
            val id = pollItems[0].id
            if (id.isNotBlank()) {
                response.add(
                    Question().apply {
                        question = id
                        comment = dialog.findViewById<EditText>(ViewIds.commentEditText).text.toString()
                        // Truncates the rating, so 3.5 stars becomes 3.
                        rate = dialog.findViewById<RatingBar>(ViewIds.ratingBar).rating.toInt()
                    }
                )
            }
            pollItems = pollItems.drop(1)
            if (pollItems.isEmpty()) {
                val submission = SurveySubmission().apply {
                    survey = pollEvent.id
                    version = pollEvent.version
                    // An empty user id is sent when no user is signed in.
                    user = UserRepository.currentUser?.customerId ?: ""
                    questions = response
                }
                onResult(submission)

                dialog.findViewById<EditText>(ViewIds.commentEditText).hideKeyboard()
                dialog.dismiss()
            } else {
                // The end layout is used when exactly one item is left.
                bindDialog(dialog, pollItems[0].content, isEndDialog = pollItems.size == 1)
            }
        }

        // Without the start screen, the first item is shown as a question step with visible
        // inputs, and its button label is replaced after bindDialog sets it.
        if (isStartDialog) {
            bindDialog(dialog, pollItems[0].content, isStartDialog = true)
        } else {
            bindDialog(dialog, pollItems[0].content)
            setTextRes(dialog.findViewById<TextView>(ViewIds.submitButton), R.string.record)
        }
    }

    /**
     * The first pass increments executions on every not-yet-shown event with this id and saves
     * each one; the second pass re-reads the store and picks the first one that is now eligible.
     */
    fun completeEvent(id: String) {
        store
            .getAlerts()
            .filter { it.id == id }
            .forEach {
                if (!it.shown) {
                    it.executions++
                    updateEvent(it)
                }
            }

        val completed = store
            .getAlerts()
            .firstOrNull { it.id == id && !it.shown && !it.isExpired() && it.isCompleted() }

        if (completed != null) {
            // Saved as shown before the dialog opens, so a repeated call cannot open it twice.
            completed.shown = true
            updateEvent(completed)
            showSurveyDialog(completed) { uploadResult(it) }
        }
    }

    /**
     * Sends on the IO dispatcher; failures go only to the error logger.
     */
    fun uploadResult(pollResult: SurveySubmission) {
        SurveyRepository()
            .sendPollResult(pollResult)
            .runOn(CoroutineScope(Dispatchers.IO), null)
            .addHandler(ErrorLogger("pullDialog"))
    }

    /**
     * Start mode shows the alternative buttons and hides the inputs; end mode hides the inputs,
     * swaps the header to a heart and hides the close button; any other call is a middle step with
     * inputs. If both flags are set, start wins for the button label.
     */
    fun bindDialog(dialog: Dialog, text: String, isStartDialog: Boolean = false, isEndDialog: Boolean = false) {
        dialog.findViewById<Group>(ViewIds.alternativeButtonsGroup).setVisibilityState(isStartDialog)
        dialog.findViewById<EditText>(ViewIds.commentEditText).setVisibilityState(!isStartDialog && !isEndDialog)
        dialog.findViewById<RatingBar>(ViewIds.ratingBar).setVisibilityState(!isStartDialog && !isEndDialog)

        // Cleared on every step so a previous answer is never recorded again for the next item.
        dialog.findViewById<EditText>(ViewIds.commentEditText).setText("")
        dialog.findViewById<RatingBar>(ViewIds.ratingBar).rating = 0f

        setTextValue(dialog.findViewById<TextView>(ViewIds.contentTextView), text)

        if (isStartDialog) {
            setTextRes(dialog.findViewById<TextView>(ViewIds.submitButton), R.string.start)
        } else if (isEndDialog) {
            setTextRes(dialog.findViewById<TextView>(ViewIds.submitButton), R.string.close)

            dialog.findViewById<ImageView>(ViewIds.headerImageView).hide()
            dialog.findViewById<ImageView>(ViewIds.headerImageView).setImageResource(R.drawable.icon_heart)
            dialog.findViewById<ImageView>(ViewIds.headerImageView).show()
            dialog.findViewById<ImageView>(ViewIds.closeButton).hide()
        } else {
            setTextRes(dialog.findViewById<TextView>(ViewIds.submitButton), R.string.next)
        }
    }

    /**
     * The stored entry is replaced whole, so every field of pollEvent overwrites what was saved.
     */
    fun updateEvent(pollEvent: PollEvent) {
        val alerts = store.getAlerts().toMutableList()
        // Finds the stored event by id and version. If it is not found, nothing is saved.
        val indexOf = alerts.indexOfFirst { it.id == pollEvent.id && it.version == pollEvent.version }
        if (indexOf != -1) {
            alerts[indexOf] = pollEvent
            store.saveAlerts(alerts)
        }
    }
}
