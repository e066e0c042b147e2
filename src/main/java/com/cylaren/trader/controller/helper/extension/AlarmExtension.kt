/*
 * Schedules a component to run at an exact wall-clock time. scheduleActivityAlarm builds a
 * PendingIntent with createPendingIntent and hands it to setAlarm. createPendingIntent picks
 * getActivity or getBroadcast from the class's direct superclass, adding FLAG_IMMUTABLE on Android
 * 12 and later. setAlarm sets an exact, idle-allowed RTC_WAKEUP alarm when permitted; otherwise it
 * shows a toast and opens the system screen for granting exact alarms.
 */
package com.cylaren.trader.controller.helper.extension

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.core.app.AlarmManagerCompat
import com.cylaren.asatrader.R

/**
 * startInMillis is absolute epoch time because setAlarm uses RTC_WAKEUP. Reusing a requestCode and
 * class with FLAG_UPDATE_CURRENT updates the existing PendingIntent's extras, and the new alarm
 * replaces the earlier one.
 */
fun <T> Context.scheduleActivityAlarm(
    startInMillis: Long,
    requestCode: Int,
    clazz: Class<T>,
    bundle: Bundle,
    flags: Int = PendingIntent.FLAG_UPDATE_CURRENT
) {
    val pendingIntent = this.createPendingIntent(requestCode, clazz, bundle, flags)
    // When no PendingIntent can be built, nothing is scheduled and nothing is reported.
    if (pendingIntent != null)
        setAlarm(startInMillis, requestCode, pendingIntent)
}

fun <T> Context.createPendingIntent(
    requestCode: Int,
    clazz: Class<T>,
    bundle: Bundle,
    flags: Int
): PendingIntent? {
    val intent = createIntent(clazz, bundle)
    // Only the direct superclass is checked. AppCompatActivity's superclass is FragmentActivity,
    // so such a class matches neither branch and gets null.
    val superClass = clazz.superclass
    return when {
        superClass == Activity::class.java ->
            PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                flags or when {
                    // FLAG_IMMUTABLE is ORed in, so a caller flag such as FLAG_UPDATE_CURRENT is
                    // kept.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                        PendingIntent.FLAG_IMMUTABLE
                    else ->
                        0
                }
            )
        superClass == BroadcastReceiver::class.java ->
            PendingIntent.getBroadcast(
                this,
                requestCode,
                intent,
                flags or when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                        PendingIntent.FLAG_IMMUTABLE
                    else ->
                        0
                }
            )
        else ->
            null
    }
}

fun Context.setAlarm(
    startInMillis: Long,
    requestCode: Int,
    pendingIntent: PendingIntent
) {
    val alarmManager =
        getSystemService(Context.ALARM_SERVICE) as AlarmManager
    when {
        // canScheduleExactAlarms exists only from Android 12, so the version test short-circuits
        // before it on older releases.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || alarmManager.canScheduleExactAlarms() ->
            AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                startInMillis,
                pendingIntent
            )
        else -> {
            // Exact alarms are not allowed: explain why, then open the system page to grant them
            val intent = Intent()
            val textDescription = getString(
                R.string.permission_denied_forever_description,
                ""
            )
            showToastMessage(textDescription)
            // Handler() binds to the calling thread's looper, so this branch must run on a thread
            // with a Looper, such as the main thread. No alarm is set here; the caller has to
            // schedule again after the grant.
            Handler().postDelayed(
                {
                    intent.apply {
                        action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                    }
                    // NEW_TASK is required because this Context need not be an Activity.
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
                1500
            )
        }
    }
}
