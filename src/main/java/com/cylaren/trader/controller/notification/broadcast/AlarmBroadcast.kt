/*
 * Turns a broadcast whose "data" extra holds an InitialBid as JSON into a user notification that
 * opens InitialBidPage with that bid. onReceive parses the JSON and calls showNotification, which
 * builds the launch intent through buildIntent, makes sure the channel exists, removes the bid's
 * nscId from the names saved in TradingSettings, and posts the notification. If the intent,
 * extras, string, parsed object or context is null, the broadcast is dropped with nothing shown.
 */
package com.cylaren.trader.controller.notification.broadcast

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.fromJson
import com.cylaren.trader.controller.helper.extension.millisToMinutes
import com.cylaren.trader.controller.notification.InitialBidPage
import com.google.gson.FieldNamingPolicy
import app.settings.TradingSettings
import kotlin.random.Random
import app.dto.InitialBid

class AlarmBroadcast : BroadcastReceiver() {

    companion object {
        private const val CHANNEL_ID = "ALARM"

    }

    /**
     * The channel is only created on Android O and later, where channels exist. Creating one that
     * already exists with the same values does nothing, so calling this before every notification
     * is harmless.
     */
    fun createNotificationChannel(context: Context) {
        val name = CHANNEL_ID
        val descriptionText = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }

            val notificationManager: NotificationManagerCompat = getNotificationManager(context)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun buildIntent(context: Context, initialBid: InitialBid): Intent {
        return context.createIntent(InitialBidPage::class.java, initialBid.toBundle())
    }

    fun showNotification(context: Context, initialBid: InitialBid){
        val intent = buildIntent(context, initialBid)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Intent matching takes the action into account, so each bid gets its own PendingIntent
        // even though every request code is 0.
        intent.action = initialBid.nscIdHashCode.toString()

        // From Android S the PendingIntent is immutable. Below S, FLAG_UPDATE_CURRENT replaces the
        // extras of a matching PendingIntent with this bid's.
        val flag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getActivity(context, 0, intent, flag)

        val bitmap = BitmapFactory.decodeResource(context.resources,
            R.mipmap.ic_launcher_foreground)

        // isSpecialProfile takes precedence over isRegularRelease, and ipo_title is used when
        // neither is set. The title below makes the same choice.
        var desc = context.getString(
            R.string.initial_bid_alarm_notification_description,
            context.getString(
                if (initialBid.isSpecialProfile)
                    R.string.under_writing
                else if (initialBid.isRegularRelease)
                    R.string.ipo_combined_title
                else R.string.ipo_title),
            initialBid.instrumentName,
            initialBid.remainingMillis.millisToMinutes())

        // On Android O and later a notification posted to a channel that does not exist is not
        // shown, so this has to run before notify.
        createNotificationChannel(context)

        var builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setLargeIcon(bitmap)
            .setContentTitle(context.getString(R.string.initial_bid_alarm_notification_title,
                context.getString(
                if (initialBid.isSpecialProfile)
                    R.string.under_writing
                else if (initialBid.isRegularRelease)
                    R.string.ipo_combined_title
                else R.string.ipo_title),
                initialBid.instrumentName))
            .setContentText(desc)
            .setStyle(NotificationCompat.BigTextStyle().bigText(desc))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent).setAutoCancel(true)

        TradingSettings.apply {
            // Every occurrence of this bid's nscId is removed from the saved list, and the result
            // is written back.
            saveStringList(getSavedNames().minus(listOf(initialBid.nscId)))
        }
        with(getNotificationManager(context)) {
            // A random id keeps notifications from replacing each other, unless two ids happen to
            // collide.
            notify(Random.nextInt(), builder.build())
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let{i ->
            i.extras?.let{e ->
                e.getString("data")?.let{s ->
                    s.fromJson(InitialBid::class.java, FieldNamingPolicy.IDENTITY)?.let{
                        context?.let{c ->
                            showNotification(c, it)
                        }
                    }
                }
            }
        }
    }

    fun getNotificationManager(context: Context) = NotificationManagerCompat.from(context)
}
