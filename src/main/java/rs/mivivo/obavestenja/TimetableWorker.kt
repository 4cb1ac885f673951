/*
 * Once the clock in MorningRefresh.zone reaches 05:00, gathers the selected timetable station and
 * direction plus those of every enabled subscription, loads today's timetable for each on the IO
 * dispatcher, and then stores today's date so later runs that day return early.
 */
package rs.mivivo.obavestenja

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the timetables of the selected station and of every enabled subscription once per
 * day, from 05:00 on.
 */
class TimetableWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = Store(applicationContext)
        val now = ZonedDateTime.now(MorningRefresh.zone)
        val today = now.toLocalDate()

        // Before 05:00, or once today's date is already stored, succeeds without loading anything;
        // the date is compared as its ISO text.
        if (
            now.hour < 5 ||
            store.prefs.getString(MorningRefresh.FINISHED, null) == today.toString()
        ) {
            return@withContext Result.success()
        }
        // The linked set keeps the selected pair first and drops any subscription that repeats a
        // pair.
        val pairs = linkedSetOf(store.ttStation to store.ttDirection)
        store.subscriptions.filter { it.enabled }.forEach { pairs.add(it.station to it.direction) }

        for ((station, direction) in pairs) {
            // Stopping mid-loop returns retry before the date is stored, so the next run loads
            // every pair again.
            if (isStopped) return@withContext Result.retry()
            if (Timetable.isTerminal(station, direction)) continue
            Timetable.load(store, station, direction, today, false)
        }
        store.prefs.edit().putString(MorningRefresh.FINISHED, today.toString()).apply()
        Result.success()
    }
}
