/*
 * Works out when the next background check should run from the enabled subscription windows, and
 * arms one wake-up alarm for that moment. isActive counts time in minutes since midnight and opens
 * each window LEAD_MIN early. nextRun builds on it to choose either the next periodic tick or the
 * next window boundary. schedule replaces any pending alarm with one for that result, and checkNow
 * queues an immediate network-bound worker.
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
import androidx.work.WorkManager
import java.time.LocalDateTime
import java.time.ZoneId

/** Decides *when*: only while some enabled window is active (with lead), and at
 * the precise boundary rather than polling all day.
 */
object Scheduler {
    const val LEAD_MIN = 120 // check this far before a window opens

    /** Is `now` inside (or within the lead of) any enabled, day-matching window? */
    fun isActive(subs: List<Subscription>, now: LocalDateTime): Boolean {
        // Example: at 07:30, t = 450. A window starting at 480 becomes active from 360, so 07:30
        // counts as active.
        val t = now.hour * 60 + now.minute
        return subs.any { it.enabled && it.dayMatches(now.dayOfWeek) &&
            t >= it.startMin - LEAD_MIN && t <= it.endMin }
    }

    /**
     * The next moment worth checking:
     *  - if currently active and the next periodic tick is still inside a window, that tick;
     *  - otherwise the earliest of the next enabled window's start − lead (today and
     *    the following 7 days) and, if currently active, today's next window end.
     */
    fun nextRun(subs: List<Subscription>, intervalMin: Int, now: LocalDateTime): LocalDateTime? {
        val enabled = subs.filter { it.enabled }
        if (enabled.isEmpty()) return null

        var best: LocalDateTime? = null
        fun consider(t: LocalDateTime) { if (best == null || t.isBefore(best)) best = t }

        // A. currently active → next periodic tick, only if still inside a window
        if (isActive(enabled, now)) {
            val tick = now.plusMinutes(intervalMin.toLong())
            // A tick that would fall past every window's end falls through to the boundary search,
            // so checks stop outside windows.
            if (isActive(enabled, tick)) return tick
        }
        // B. start-of-window (with lead) for the earliest upcoming enabled window
        for (d in 0..7) {
            val day = now.toLocalDate().plusDays(d.toLong())
            for (s in enabled) {
                if (!s.dayMatches(day.dayOfWeek)) continue
                // The clamp at zero keeps an early window's lead from reaching into the previous
                // day. On day 0, starts that have already passed fail the isAfter test below.
                val t = day.atStartOfDay().plusMinutes((s.startMin - LEAD_MIN).coerceAtLeast(0).toLong())
                if (t.isAfter(now)) consider(t)
            }
        }
        // C. window end, if currently inside one
        if (isActive(enabled, now)) {
            // Only today's windows that are still open count, giving an end boundary to wake at
            // when no tick fits.
            val end = enabled.filter { it.dayMatches(now.dayOfWeek) }
                .map { now.toLocalDate().atStartOfDay().plusMinutes(it.endMin.toLong()) }
                .filter { it.isAfter(now) }.minOrNull()
            if (end != null) consider(end)
        }
        return best
    }

    fun schedule(context: Context) {
        val store = Store(context)
        val am = context.getSystemService(AlarmManager::class.java)!!
        val pi = PendingIntent.getBroadcast(
            context, 0, Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Cancelling first leaves at most one pending alarm, and none at all when there is no
        // enabled window.
        am.cancel(pi)

        val next = nextRun(store.subscriptions, store.intervalMin, LocalDateTime.now()) ?: return
        // Converts the local wall-clock time to epoch millis in the device's current zone, as
        // RTC_WAKEUP expects.
        val trigger = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // No exact-alarm grant: fall back to an inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi)
        }
    }

    /** Run a one-off check right now. */
    fun checkNow(context: Context) {
        val req = OneTimeWorkRequest.Builder(CheckWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already queued or running check in place, so repeated taps do not stack
        // workers.
        WorkManager.getInstance(context).enqueueUniqueWork("check", ExistingWorkPolicy.KEEP, req)
    }
}
