/*
 * Runs a four-step account authorization flow as a vertical timeline in a RecyclerView, where
 * exactly one step is normally shown as an expanded card. The activity builds the StepItem list,
 * with each step's button actions and confirmation texts, and hands it to StepAdapter. The adapter
 * changes each item's completed/inProgress flags in place and rebinds rows to match. The index of
 * the in-progress step is saved to TradingSettings in onPause and reapplied in onResume, so the
 * flow continues where the user left it.
 */
package com.cylaren.trader.controller.user

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.dalvevel.ekyc.api.KycSdk
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.getColorCompat as contextColor
import com.cylaren.trader.controller.helper.extension.inflateLayout as inflate
import com.cylaren.trader.controller.helper.extension.postDelayed2 as runDelayed
import com.cylaren.trader.controller.helper.extension.hide as setGone
import com.cylaren.trader.controller.helper.extension.makeInvisible as setInvisible
import com.cylaren.trader.controller.helper.extension.show as setVisible
import com.cylaren.trader.controller.helper.extension.setImageTint as tintImage
import com.github.vipulasri.timelineview.TimelineView
import app.media.DialogHelper
import app.media.PermissionHelper as PermissionChecker
import app.media.Browser as UrlOpener
import util.ViewUtils as Fonts
import kotlinx.android.synthetic.main.activity_online_authorization.*
import kotlinx.android.synthetic.main.dialog_authorization_step_confirm.view.cancelButton
import kotlinx.android.synthetic.main.dialog_authorization_step_confirm.view.confirmButton
import kotlinx.android.synthetic.main.layout_authorization_card_item.view.*
import activity.BaseActivity
import app.settings.TradingSettings

class OnlineAuthorizationPage : BaseActivity() {
    /**
     * Stays null until setupSteps runs from onCreate; the lifecycle callbacks use safe calls for
     * that reason.
     */
    private var adapter: StepAdapter? = null

    /**
     * Exposes the shared TradingSettings object, which holds the saved step index between visits.
     */
    val settings: TradingSettings
        get() = TradingSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_authorization)
        setupActionBar()
    }

    override fun onPause() {
        // findInProgressIndex returns -1 when no item is in progress, and that value is then saved
        // as is.
        adapter?.findInProgressIndex()?.also {
            settings.saveAuthorizationStep(it)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate has built the adapter, so the flags from the saved index replace the
        // initial ones, where step 0 is in progress.
        adapter?.setCurrentStep(settings.getAuthorizationStep())
    }

    private fun setupActionBar() {
        setActionBarTitle(getString(R.string.online_authorization_page_title))
        // After the user confirms, the refresh icon restarts the flow at step 0 (all steps pending
        // except the first); the new step is stored on the next onPause.
        addLeftIcon(R.drawable.icon_refresh_black) {
            val message = getString(R.string.are_you_sure_to_reset_flow)
            DialogHelper.showConfirmDialog(this, "", description = message) {
                adapter?.setCurrentStep(0)
            }
        }
        // Tints the action bar's side icons dark to suit this page's light bar.
        actionBarRightBox.findViewById<ImageView>(R.id.imageView).tintImage(
            contextColor(R.color.dark)
        )
        actionBarLeftBox.findViewById<ImageView>(R.id.imageView).tintImage(
            contextColor(R.color.dark)
        )
        setupSteps()
    }

    private fun setupSteps() {

        val openAgahAuthorizationPage = {
            UrlOpener.openUrl(this, "https://ex.broker.example/login/tse?utm_source=traderapp&utm_medium=cta&utm_content=sabtenam&utm_term=4000406&utm_campaign=app2ex")
        }
        val startSejamAuthorization = {
            val kycSdk = KycSdk.instance("YOUR_KYC_APP_ID")
            val intent = kycSdk.startIntent(this, "", "")
            startActivity(intent)
        }
        // Starts identity verification only on API 21 or newer and when camera, audio and storage
        // permissions are granted. If a permission is missing, an explanation dialog is shown and
        // the flow starts once that dialog is dismissed. The trailing Unit makes the lambda's type
        // () -> Unit, as StepItem.action requires.
        val startSejamAuthorizationHandler = {
            if (Build.VERSION.SDK_INT < 21) {
                showMessageRes(R.string.your_device_cannot_execute_this_action)
            } else {
                val requiredPermissions = arrayListOf(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (PermissionChecker.hasAllPermissions(requiredPermissions)) {
                    startSejamAuthorization()
                } else {
                    val dialog = DialogHelper.showMessageDialog(
                        this,
                        title = "",
                        description = getString(R.string.online_authorization_permissions_description),
                        getString(R.string.okay)
                    )
                    dialog.setOnDismissListener {
                        startSejamAuthorization()
                    }
                }
            }
            Unit
        }
        val openAgahFollowupPage = {
            UrlOpener.openUrl(this, "https://ex.broker.example/followup?utm_source=traderapp&utm_medium=cta&utm_content=ehrazhoviat&utm_term=4000614&utm_campaign=app2ex")
        }
        // Wraps Activity.finish in a lambda so the last step's action button can close the page.
        val finish = {
            this.finish()
        }
        // Keeps the newly active step on screen after the adapter advances or resets the flow.
        val onStepChanged = { position: Int ->
            recyclerView.scrollToPosition(position)
        }
        // Only the first item starts in progress, so the first layout shows step 0 as a card. Step
        // 1 runs a reminder when its confirmation is cancelled, and step 3 runs a reminder after
        // it is confirmed.
        val items = listOf(
            StepAdapter.StepItem(
                completed = false,
                inProgress = true, title = getString(R.string.register_in_agah_express),
                description = getString(R.string.authorization_step_1_description),
                continueButtonTitle = getString(R.string.i_have_done),
                actionButtonTitle = getString(R.string.register_in_agah),
                action = openAgahAuthorizationPage,
                confirmationTitle = getString(R.string.authorization_step_1_confirmation_title),
                confirmationDescription = getString(R.string.authorization_step_1_confirmation_description),
                confirmButtonTitle = getString(R.string.authorization_step_1_confirm_button_title),
                confirmationCancelAction = this::showStep1ReminderDialog
            ),
            StepAdapter.StepItem(
                completed = false,
                inProgress = false,
                title = getString(R.string.sejam_authorization),
                description = getString(R.string.authorization_step_2_description),
                continueButtonTitle = getString(R.string.i_have_sejam_authorization),
                actionButtonTitle = getString(R.string.start_sejam_authorization),
                action = startSejamAuthorizationHandler,
                confirmationTitle = getString(R.string.authorization_step_2_confirmation_title),
                confirmationDescription = getString(R.string.authorization_step_2_confirmation_description),
                confirmButtonTitle = getString(R.string.authorization_step_2_confirm_button_title),
            ),
            StepAdapter.StepItem(
                completed = false,
                inProgress = false,
                title = getString(R.string.broker_authorization),
                description = getString(R.string.authorization_step_3_description),
                continueButtonTitle = getString(R.string.i_have_done),
                actionButtonTitle = getString(R.string.start_agah_authorization),
                action = openAgahFollowupPage,
                confirmationTitle = getString(R.string.authorization_step_3_confirmation_title),
                confirmationDescription = getString(R.string.authorization_step_3_confirmation_description),
                confirmButtonTitle = getString(R.string.authorization_step_2_confirm_button_title),
                confirmationAction = this::showStep2ReminderDialog
            ),
            StepAdapter.StepItem(
                completed = false,
                inProgress = false,
                title = getString(R.string.start_trading_in_capital_market),
                description = getString(R.string.authorization_step_4_description),
                continueButtonTitle = getString(R.string.register_new),
                actionButtonTitle = getString(R.string.continue_),
                action = finish,
                confirmationTitle = getString(R.string.authorization_step_4_confirmation_title),
                confirmationDescription = getString(R.string.authorization_step_4_confirmation_description),
                confirmButtonTitle = getString(R.string.yes)
            )
        )
        adapter = StepAdapter(items, onStepChanged)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * Shows a message-only dialog; the action parameter has a default of null, which matches the
     * (Context) -> Unit shape of StepItem's callbacks.
     */
    fun showStep1ReminderDialog(context: Context, action: (() -> Unit)? = null) {
        DialogHelper.showMessageDialog(context, title = "", description = context.getString(R.string.authorization_step_1_reminder_description), context.getString(
            R.string.okay))
    }

    fun showStep2ReminderDialog(context: Context, action: (() -> Unit)? = null) {
        DialogHelper.showMessageDialog(context, title = "", description = context.getString(R.string.authorization_step_2_reminder_description), context.getString(
            R.string.okay))
    }

    /**
     * Owns the step list and changes its flags in place. The view type of each row follows from
     * those flags, so any change of flags needs a notify call before the row gets the matching
     * layout.
     */
    class StepAdapter(
        private val items: List<StepItem>,
        private val onStepChanged: (index: Int) -> Unit
    ) : RecyclerView.Adapter<StepAdapter.StepViewHolder>() {
        /**
         * Returns the first in-progress index, or -1 when none is set.
         */
        fun findInProgressIndex(): Int {
            return items.indexOfFirst {
                it.inProgress
            }
        }

        /**
         * Requires position + 1 to be a valid index, or the second lookup throws. Bind only calls
         * this from a step that is not the last one. Example: with position 0, item 0 becomes
         * completed (type 2), item 1 becomes in progress (type 1), and both rows are redrawn
         * before the list scrolls to 1.
         */
        fun advanceStep(position: Int) {
            val nextItemIndex = position + 1
            items[position].apply {
                completed = true
                inProgress = false
            }
            items[nextItemIndex].apply {
                inProgress = true
            }
            // Both rows change view type, so each is notified and recreated with its new layout.
            notifyItemChanged(position)
            notifyItemChanged(nextItemIndex)
            onStepChanged(nextItemIndex)
        }

        companion object {
        }

        /**
         * Marks every step before position as completed, the step at position as in progress, and
         * every later step as pending. Example: with position 2 and four steps, the view types
         * become 2, 2, 1, 0. A position past the end leaves all steps completed, and a negative
         * one leaves all pending.
         */
        fun setCurrentStep(position: Int) {
            items.forEachIndexed { _position, stepItem ->
                when {
                    _position < position -> {
                        stepItem.completed = true
                        stepItem.inProgress = false

                    }
                    _position == position -> {
                        stepItem.completed = false
                        stepItem.inProgress = true
                    }
                    else -> {
                        stepItem.completed = false
                        stepItem.inProgress = false
                    }
                }
            }
            // More than one row's type can change, so the whole list is redrawn.
            notifyDataSetChanged()
            onStepChanged(position)
        }

        // 1: step in progress (card), 2: completed step, 0: pending step
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            // inProgress is checked first, so an item with both flags set still shows as the card.
            return when {
                item.inProgress -> 1
                item.completed -> 2
                else -> 0
            }
        }

        /**
         * Inflates a separate layout for each view type: the card for 1, the completed row for 2,
         * the pending row otherwise.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepViewHolder {
            return when (viewType) {
                1 -> {
                    StepViewHolder(
                        parent.inflate(R.layout.layout_authorization_card_item)
                    )
                }
                2 -> {
                    StepViewHolder(
                        parent.inflate(R.layout.layout_authorization_completed_item)
                    )
                }
                else -> StepViewHolder(
                    parent.inflate(R.layout.layout_authorization_item)
                )
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: StepViewHolder, position: Int) {
            holder.bind(items[position], position)
        }

        inner class StepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: StepItem, position: Int) {
                // Picks the timeline line shape from the row's position within itemCount, so the
                // first and last rows draw their connecting lines differently from the middle
                // ones.
                itemView.timeLineView.initLine(
                    TimelineView.getTimeLineViewType(position, itemCount)
                )
                itemView.titleTextView.text = item.title
                // The marker depends on the view type: outline for pending, filled for completed,
                // neutral outline for the current card.
                itemView.timeLineView.setMarker(
                    ContextCompat.getDrawable(
                        itemView.context,
                        when (itemViewType) {
                            1 -> R.drawable.icon_circle_outline_natural
                            2 -> R.drawable.icon_circle_positive
                            else -> R.drawable.icon_circle_outline
                        }
                    )
                )
                // Buttons and description are wired only for the card layout. Listeners and
                // visibility are set on every bind because holders are recycled between rows.
                if (itemViewType == 1) {
                    itemView.doneButton.text = item.continueButtonTitle
                    itemView.actionButton.text = item.actionButtonTitle
                    itemView.descriptionTextView.text = item.description
                    itemView.actionButton.setOnClickListener {
                        item.action()
                    }
                    // The last step has no step after it, so instead of advancing it shows a flag
                    // marker (which replaces the one set above). It also hides the done button
                    // while keeping its space, and its register button restarts the flow at 0
                    // after confirmation.
                    if (position == itemCount - 1) {
                        itemView.timeLineView.setMarker(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.icon_flag_circle
                            )
                        )
                        itemView.doneButton.setInvisible()
                        itemView.registerNewButton.setVisible()
                        itemView.registerNewButton.setOnClickListener {
                            showConfirmDialog(itemView.context, item) {
                                setCurrentStep(0)
                            }
                        }
                    } else {
                        itemView.registerNewButton.setGone()
                        itemView.doneButton.setVisible()
                        itemView.doneButton.setBackgroundResource(R.drawable.shape_round_white)
                        itemView.doneButton.setTextColor(itemView.context.contextColor(R.color.positiveColor))
                        // On confirm, the flow advances first, and the step's confirmationAction
                        // runs 300 ms later. This lets the row changes start before a reminder
                        // dialog appears. The position captured here stays valid because items
                        // never move in the list.
                        itemView.doneButton.setOnClickListener {
                            showConfirmDialog(itemView.context, item) {
                                advanceStep(position)
                                item.confirmationAction?.also { action ->
                                    runDelayed(300) {
                                        action(itemView.context)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Fills the confirmation layout from the step's texts and shows it in a dialog.
             * Confirm runs onConfirm and then dismisses the dialog. Cancel closes the dialog and,
             * 300 ms later, runs the step's confirmationCancelAction if it has one.
             */
            private fun showConfirmDialog(
                context: Context,
                item: StepItem,
                onConfirm: () -> Unit
            ) {
                val view =
                    Fonts.inflate(context, R.layout.dialog_authorization_step_confirm)
                val dialog = DialogHelper.showViewDialog(context, view)
                view.titleTextView.text = item.confirmationTitle
                view.descriptionTextView.text = item.confirmationDescription
                view.confirmButton.text = item.confirmButtonTitle
                view.confirmButton.setOnClickListener {
                    onConfirm()
                    dialog.dismiss()
                }
                view.cancelButton.setOnClickListener {
                    dialog.cancel()
                    item.confirmationCancelAction?.also {
                        runDelayed(300) {
                            it(context)
                        }
                    }
                }
            }
        }

        /**
         * completed and inProgress are var because the adapter changes them in place. The other
         * fields are fixed per step. The two optional callbacks take a Context so they can open
         * follow-up dialogs after a confirmation or a cancel.
         */
        data class StepItem(
            var completed: Boolean,
            var inProgress: Boolean,
            val title: String,
            val description: String,
            val continueButtonTitle: String,
            val actionButtonTitle: String,
            val action: () -> Unit,
            val confirmationTitle: String,
            val confirmationDescription: String,
            val confirmButtonTitle: String,
            val confirmationAction: ((context: Context) -> Unit)? = null,
            val confirmationCancelAction: ((context: Context) -> Unit)? = null
        )
    }
}
