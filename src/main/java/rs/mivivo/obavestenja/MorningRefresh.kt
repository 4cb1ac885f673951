/*
 * Keeps a daily 05:00 alarm in the fixed zone that fires TimetableReceiver, and enqueues a one-off
 * TimetableWorker when called from that alarm or when the previously stored alarm time has already
 * passed. Each call stores the new alarm time in preferences so a later call can detect a missed
 * alarm. A FINISHED value equal to today's date stops further enqueues that day.
 */
package rs.mivivo.obavestenja

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

object MorningRefresh {
    const val FINISHED = "morningTimetableFinished"
    private const val NEXT = "morningTimetableAlarm"
    private const val WORK = "morning-timetable"
    val zone: ZoneId = ZoneId.of("Europe/Belgrade")

    fun start(day: LocalDate): Long =
        day.atTime(5, 0).atZone(zone).toInstant().toEpochMilli()

    /**
     * Returns today's 05:00 if now is earlier, otherwise tomorrow's; exactly 05:00 rolls to the
     * next day.
     */
    fun next(now: ZonedDateTime): Long {
        val today = now.withZoneSameInstant(zone).toLocalDate()
        val millis = now.toInstant().toEpochMilli()
        return if (millis < start(today)) start(today) else start(today.plusDays(1))
    }

    fun schedule(context: Context, alarm: Boolean = false) {
        val now = ZonedDateTime.now(zone)
        val prefs = Store(context).prefs
        val nextTime = next(now)
        // A missing value defaults to Long.MAX_VALUE, so a first run never counts as a missed
        // alarm.
        val previousScheduled = prefs.getLong(NEXT, Long.MAX_VALUE)
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so each call replaces the earlier alarm.
        val pi = PendingIntent.getBroadcast(
            context, 51, Intent(context, TimetableReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        try {
            // From Android 12 exact alarms need permission; without it, or on SecurityException,
            // an inexact alarm that may fire while idle is set instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, pi)
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, pi)
            }
        } catch (_: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, pi)
        }
        // Saved after scheduling so the next call reads it as previousScheduled.
        prefs.edit().putLong(NEXT, nextTime).apply()

        val today = now.toLocalDate()
        val nowMillis = now.toInstant().toEpochMilli()
        val alarmHasBeenMissed = previousScheduled <= nowMillis
        if (!alarm && !alarmHasBeenMissed) return
        // Even when triggered, nothing is enqueued before 05:00 or once today's run is marked
        // finished.
        if (nowMillis < start(today) || prefs.getString(FINISHED, null) == today.toString()) return

        val request = OneTimeWorkRequest.Builder(TimetableWorker::class.java)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // If expedited quota is used up, the request runs as ordinary work.
                    setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
            }
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // KEEP leaves an existing queued or running request in place, so repeated calls do not
        // duplicate the download.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, request)
    }
}
