/*
 * Switches a market summary bar between idle, loading, failed and loaded looks by swapping a
 * UiState object whose apply method updates child views found by id. Each public show method
 * builds a new state and assigns it to uiState, and that property's setter runs apply on this
 * view. A tap on the refresh icon moves the bar into loading before calling onRefreshClick, and
 * the caller then answers with showLoaded or showFailed. Callers set the two callback properties
 * after construction.
 */
package com.cylaren.trader.controller.helper.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.context.ViewIds
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.animateBackgroundTintColor
import com.cylaren.trader.controller.helper.extension.formatDouble as formatNumber
import com.cylaren.trader.controller.helper.extension.getColorCompat
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.inflateLayout
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.helper.extension.setBackgroundTint
import com.cylaren.trader.controller.helper.extension.show
import com.google.android.material.bottomsheet.BottomSheetBehavior
import effects.addRipple

class MarketBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Runs after the bar has already switched to loading, so the handler only needs to start the
     * fetch.
     */
    var onRefreshClick: (() -> Unit)? = null
    /**
     * Read when showLoaded runs, not when the bar is tapped, so a later assignment takes effect
     * only at the next showLoaded.
     */
    var onBarClick: (() -> Unit)? = null
    // A new state is applied to the view only when it differs from the current one
    private var uiState: UiState = IdleState()
        set(q) {
           // No state class overrides equals, so every instance a show method builds compares
           // unequal to the current one and apply runs on each call; the check skips only a
           // reassignment of the same instance.
           if (q != field) {
               field = q
               q.apply(this)
           }
        }

    /**
     * Until the first show call the state is IdleState, whose apply does nothing, so the inflated
     * layout's own defaults are what appears.
     */
    init {
        val view = inflateLayout(R.layout.layout_market_bar_view)
        view.apply {
            isClickable = true
            isFocusable = true
            findViewById<ImageView>(ViewIds.refreshImageView).setOnClickListener {
                // Loading is applied first, so the bar shows the fetching message before the
                // callback starts any work.
                showLoading()
                onRefreshClick?.invoke()
            }
        }
        addView(view)
    }

    fun showFailed() {
        uiState = FailedState()
    }

    fun showLoaded(indexValue: Double, diffValue: Double) {
        uiState = LoadedState(indexValue, diffValue, onBarClick)
    }

    fun showLoading() {
        uiState = LoadingState()
    }

    /**
     * Each subclass sets visibility, text, tint and click handling only on the views it touches,
     * and leaves the rest as the previous state left them.
     */
    sealed class UiState {
        open fun apply(view: View) {

        }
    }

    class IdleState: UiState()

    class LoadingState: UiState() {
        override fun apply(view: View) {
            view.apply {
                // trendingImageView is not touched here, so it keeps whatever visibility the
                // previous state gave it.
                findViewById<ImageView>(ViewIds.refreshImageView).hide()
                findViewById<TextView>(ViewIds.indexTitleTextView).hide()
                findViewById<TextView>(ViewIds.marketOverallIndexTextView).hide()
                findViewById<TextView>(ViewIds.diffWithYesterdayTextView).hide()
                findViewById<TextView>(ViewIds.requestStatusTextView).show()
                findViewById<ConstraintLayout>(ViewIds.marketInfoLayout).apply {
                    // Grey is also the start color of LoadedState's tint animation, so the move to
                    // the result color begins from this tint.
                    setBackgroundTint(context.getColorCompat(R.color.grey))
                }
                findViewById<TextView>(ViewIds.requestStatusTextView).text =
                    context.getString(R.string.fetching_market_data)
                // The lookup starts at the top of this view's hierarchy and skips the step when
                // the sheet is absent; when it is present, BottomSheetBehavior.from needs that
                // behavior in the view's layout params.
                rootView.findViewById<View>(R.id.marketInfoBottomSheet)?.let {
                    BottomSheetBehavior.from(it).apply {
                        state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            }
        }
    }

    class FailedState: UiState() {
        override fun apply(view: View) {
            view.apply {
                // The tint is not reset here, so the bar keeps the color the previous state set,
                // which is grey after a loading state.
                findViewById<ConstraintLayout>(ViewIds.marketInfoLayout).addRipple()
                findViewById<TextView>(ViewIds.indexTitleTextView).hide()
                findViewById<TextView>(ViewIds.marketOverallIndexTextView).hide()
                findViewById<TextView>(ViewIds.diffWithYesterdayTextView).hide()
                findViewById<ImageView>(ViewIds.refreshImageView).show()
                findViewById<ImageView>(ViewIds.trendingImageView).hide()
                findViewById<TextView>(ViewIds.requestStatusTextView).show()
                findViewById<TextView>(ViewIds.requestStatusTextView).text =
                    context.getString(R.string.fetch_market_data_failed)
                findViewById<ConstraintLayout>(ViewIds.marketInfoLayout).apply {
                    // Clearing the listener stops a tap on the failed bar from firing the loaded
                    // state's onClick, so a retry has to go through the refresh icon.
                    setOnClickListener(null)
                }
            }
        }
    }

    /**
     * onClick holds the onBarClick value copied when showLoaded ran.
     */
    class LoadedState(var indexValue: Double, var diffValue: Double, var onClick: (() -> Unit)?): UiState() {
        override fun apply(view: View) {
            view.apply {
                findViewById<ConstraintLayout>(ViewIds.marketInfoLayout).addRipple()
                findViewById<ImageView>(ViewIds.refreshImageView).hide()
                findViewById<TextView>(ViewIds.requestStatusTextView).hide()
                findViewById<ImageView>(ViewIds.trendingImageView).show()
                findViewById<TextView>(ViewIds.indexTitleTextView).show()
                findViewById<TextView>(ViewIds.marketOverallIndexTextView).show()
                findViewById<TextView>(ViewIds.diffWithYesterdayTextView).show()
                findViewById<TextView>(ViewIds.marketOverallIndexTextView).text =
                    indexValue.formatNumber()
                findViewById<TextView>(ViewIds.diffWithYesterdayTextView).text =
                    diffValue.formatNumber()
                // Zero counts as a rise: a diffValue of -0.5 picks negativeColor and the down
                // icon, while 0.0 picks positiveColor and the up icon.
                val color = if (diffValue < 0) R.color.negativeColor else R.color.positiveColor
                findViewById<ConstraintLayout>(ViewIds.marketInfoLayout).apply {
                    // The animation always starts from grey rather than the current tint, and its
                    // length is 2.secondsToMillis().
                    animateBackgroundTintColor(
                        context.getColorCompat(R.color.grey), context.getColorCompat(color), 2.secondsToMillis()
                    )
                }
                findViewById<ImageView>(ViewIds.trendingImageView).setImageResource(
                    if (diffValue < 0) R.drawable.icon_trending_down else R.drawable.icon_trending_up
                )
                findViewById<ConstraintLayout>(ViewIds.marketInfoLayout).apply {
                    setOnClickListener {
                        // When onClick is null, a tap does nothing.
                        onClick?.invoke()
                    }
                }
            }
        }
    }


}
