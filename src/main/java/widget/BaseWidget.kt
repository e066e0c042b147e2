package widget

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import app.widget.TimeWidgetProvider
import com.cylaren.asatrader.R

/**
 * Base of the home-screen widgets: updateViews shows the time of the data just bound and hides the
 * error; bindClickIntent makes a tap on the widget refresh it.
 */
open class BaseWidget : TimeWidgetProvider() {

    /**
     * Overrides should call super, or the time views are not shown and the error is not hidden.
     */
    protected open fun updateViews(context: Context, views: RemoteViews, extras: Bundle) {
        showTimeViews(context, views, extras)
    }

    protected fun bindClickIntent(context: Context, views: RemoteViews, pendingIntent: PendingIntent) {
        // The tap target is R.id.widgetLayout, so each widget layout needs a view with that id.
        views.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent)
    }
}
