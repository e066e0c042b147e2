/*
 * Home-screen widget provider that refreshes all its widget instances when first enabled and
 * whenever it receives its own "ACTION_UPDATE" broadcast. It cancels an alarm tied to that action
 * when the last instance is removed. A refresh looks up the widget ids registered for the runtime
 * class. It then passes each id and a broadcast PendingIntent for "ACTION_UPDATE" to updateWidget,
 * which is empty here. Subclasses override it and may use showTimeViews or showErrorViews to
 * switch between a clock text and a tappable error text.
 */
package app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.formatDate

import java.util.Date

open class TimeWidgetProvider : AppWidgetProvider() {

    private var widgetRequestCode: Int = -1

    private fun cancelUpdates(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // AlarmManager cancels alarms whose PendingIntent matches this one, and buildActionIntent
        // rebuilds it from the same class, action and request code 0.
        alarmManager.cancel(buildActionIntent(context, "ACTION_UPDATE"))
    }

    private fun buildActionIntent(context: Context, action: String): PendingIntent {
        // javaClass is the runtime subclass, so the broadcast returns to that same provider.
        val intent = Intent(context, javaClass)
        intent.action = action
        // Android 12 (S) and later need a mutability flag; on older versions FLAG_CANCEL_CURRENT
        // replaces any matching existing PendingIntent.
        val flag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT
        return PendingIntent.getBroadcast(context, 0, intent, flag)
    }

    protected open fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        pendingIntent: PendingIntent
    ) {
    }

    protected open fun showTimeViews(context: Context, remoteViews: RemoteViews, data: Bundle) {
        // Shows the time the refresh ran, as 24-hour hours, minutes and seconds.
        remoteViews.setTextViewText(R.id.timeTextView, Date().formatDate("HH:mm:ss"))
        remoteViews.setViewVisibility(R.id.timeTextView, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.errorTextView, View.INVISIBLE)
    }

    protected open fun showErrorViews(
        context: Context,
        remoteViews: RemoteViews,
        pendingIntent: PendingIntent
    ) {
        remoteViews.setViewVisibility(R.id.timeTextView, View.INVISIBLE)
        remoteViews.setViewVisibility(R.id.errorTextView, View.VISIBLE)
        // With the intent from updateWidgets, tapping the error text sends "ACTION_UPDATE" and
        // refreshes every instance.
        remoteViews.setOnClickPendingIntent(R.id.errorTextView, pendingIntent)
    }

    fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Using the runtime class name limits the ids to widgets of this exact provider subclass.
        val componentName = ComponentName(context.packageName, javaClass.name)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    private fun updateWidgets(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        appWidgetIds.forEach {
            updateWidget(context, appWidgetManager, it, buildActionIntent(context, "ACTION_UPDATE"))
        }
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        context?.let {
            cancelUpdates(it)
        }
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        context?.let {
            updateAllWidgets(it)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class turns standard widget broadcasts into onUpdate, onEnabled and onDisabled,
        // and ignores custom actions, so "ACTION_UPDATE" is handled below.
        super.onReceive(context, intent)
        val action = intent.action
        if ("ACTION_UPDATE" == action) {
            updateAllWidgets(context)
        }
    }

}
