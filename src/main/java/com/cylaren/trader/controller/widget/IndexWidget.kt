/*
 * Home-screen widget that shows the market index, its change in points and percent, and a trend
 * arrow. updateWidget builds fresh views from widget_index and starts an unauthorized index
 * request on the IO dispatcher. buildIndexExtras turns the result into a Bundle, and bindIndexData
 * draws it through updateViews. When the request finishes, the click intent is bound, the views
 * are pushed to the AppWidgetManager and the refresh alarm is set again, so each update schedules
 * the next.
 */
package com.cylaren.trader.controller.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RemoteViews
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatDouble
import androidx.appcompat.content.res.AppCompatResources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.market.MarketIndexData
import app.market.MarketIndexRepository
import app.settings3.AppSettings
import widget.BaseWidget
import java.util.Calendar

class IndexWidget : BaseWidget() {

    private val marketDataClient: MarketIndexRepository = MarketIndexRepository()

    public override fun updateViews(context: Context, views: RemoteViews, extras: Bundle) {
        super.updateViews(context, views, extras)
        bindIndexData(context, views, extras)
    }

    public override fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int, pendingIntent: PendingIntent) {
        val views: RemoteViews = buildRemoteViews(context)
        loadIndexData(context, views, manager, widgetId, pendingIntent)
    }

    /**
     * The request runs on the IO dispatcher. The success path binds data through updateViews, and
     * onFinished pushes the views and reschedules the alarm, so the widget keeps refreshing.
     */
    private fun loadIndexData(context: Context, views: RemoteViews, manager: AppWidgetManager, widgetId: Int, pendingIntent: PendingIntent) {
        marketDataClient
            .getUnAuthorizedIndexData()
            .runOn(
                CoroutineScope(Dispatchers.IO),
                null
            )
            .onSuccess { d ->
                updateViews(context, views, buildIndexExtras(d))
            }
            .onResult { m ->
                bindClickIntent(context, views, pendingIntent)
            }
            .onFinished {
                bindClickIntent(context, views, pendingIntent)
                manager.updateAppWidget(widgetId, views)
                scheduleUpdates(context, pendingIntent)
            }
    }

    private fun scheduleUpdates(context: Context, pendingIntent: PendingIntent) {
        // 30 * 60 * 1000 = 1,800,000 ms, so the first alarm is due about half an hour from now and
        // then repeats at that interval.
        val refreshPeriod: Long = 30 * 60 * 1000L
        val calendar = Calendar.getInstance()
        val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC alarms do not wake the device, and setting an alarm with the same PendingIntent
        // replaces the earlier one rather than adding another.
        alarmManager.setInexactRepeating(AlarmManager.RTC, refreshPeriod + calendar.timeInMillis, refreshPeriod, pendingIntent)
    }

    private fun buildRemoteViews(context: Context): RemoteViews {
        return RemoteViews(context.packageName, R.layout.widget_index)
    }

    var displayMode = 1

    companion object {

        /**
         * Sets the "error" flag when the market data or its bourse section is null. Otherwise
         * stores the last value, the change percent, and the point change derived from them; for
         * example, a last value of 2,000,000 with a change of 1.5 gives 2,000,000 * 1.5 / 100 =
         * 30,000.
         */
        fun buildIndexExtras(indexData: MarketIndexData?): Bundle {
            val bundle = Bundle()
            if( indexData?.bourseMarket == null ) {
                bundle.putInt("error", 1)
            }
            else {
                bundle.putDouble("marketIndex", indexData.bourseMarket!!.indexLastValue.toDouble())
                bundle.putDouble("difference", (indexData.bourseMarket!!.indexLastValue * indexData.bourseMarket!!.indexChange) / 100.0)
                bundle.putDouble("differencePercent", indexData.bourseMarket!!.indexChange.toDouble())
            }
            return bundle
        }

        fun loadBitmap(context: Context, drawableId: Int): Bitmap {
            val drawable: Drawable = AppCompatResources.getDrawable(context, drawableId)!!
            // The bitmap takes the drawable's intrinsic size and the bounds match it, so the icon
            // is drawn unscaled.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        fun bindIndexData(context: Context, views: RemoteViews, extras: Bundle) {

            val settings = AppSettings()
            // Missing keys read as 0.0, and a difference of 0 counts as a rise, which picks the
            // green up arrow and the positive color.
            val index = extras.getDouble("marketIndex")
            val indexStr = index.formatDouble()

            val difference = extras.getDouble("difference")
            val percent = extras.getDouble("differencePercent")
            // Whether a plus sign precedes positive numbers follows the app setting, for the
            // percent here and for the point change below.
            val percentStr = percent.formatDouble(settings.isNumberSignShown())

            val trendDrawable = if (difference < 0) R.drawable.icon_trending_down_red else R.drawable.icon_trending_up_green
            val color = if (difference < 0) R.color.negativeColor else R.color.positiveColor

            val builder = SpannableStringBuilder()
            val span: Any = ForegroundColorSpan(context.resources.getColor(color))
            // The builder is still empty, so spanLength is 0 and the color covers the whole text:
            // the point change followed by the percent in parentheses.
            var spanLength = builder.length
            builder.append(difference.formatDouble(settings.isNumberSignShown()))
            builder.append(" ($percentStr%)")
            builder.setSpan(span, spanLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            val pointsText = SpannedString(builder)

            views.setTextViewText(R.id.marketIndexTextView, indexStr)
            views.setTextViewText(R.id.marketIndexChangeTextView, pointsText)
            views.setViewVisibility(R.id.trendingImageView, View.VISIBLE)
            // From API 21 the icon is set by resource id; older versions get it rasterized by
            // loadBitmap and sent as a bitmap.
            if (Build.VERSION.SDK_INT >= 21) { //Lollipop or higher
                views.setImageViewResource(R.id.trendingImageView, trendDrawable)
            }
            else {
                val trendBitmap = loadBitmap(context, trendDrawable)
                views.setImageViewBitmap(R.id.trendingImageView, trendBitmap)
            }
        }
    }
}
