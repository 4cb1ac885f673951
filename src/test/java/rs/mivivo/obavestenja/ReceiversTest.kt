/*
 * Fires the alarms that Scheduler and MorningRefresh arm through the AlarmManager shadow, then
 * waits with waitFor for the background work they start. Each receiver must leave the next alarm
 * of its own kind armed.
 */
package rs.mivivo.obavestenja

import androidx.work.WorkManager
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiversTest : AppTest() {
    @Test fun theCheckAlarmRunsTheCheckAndArmsTheNextOne() {
        store.subscriptions = listOf(zemun())
        Scheduler.schedule(context)
        val alarm = alarmFor(AlarmReceiver::class.java).single()
        alarms.fireAlarm(alarm)
        waitFor { notificationTitles().isNotEmpty() }
        assertEquals("Otkazan voz • Zemun, ka Batajnici", notificationTitles()[0])
        // A different alarm object shows that the receiver armed the next check after firing.
        assertNotSame(alarm, alarmFor(AlarmReceiver::class.java).single())
    }

    @Test fun theMorningAlarmLoadsTheTimetablesFromFiveInBelgrade() {
        store.subscriptions = listOf(zemun())
        store.ttStation = Station.SEBES
        MorningRefresh.schedule(context)
        alarms.fireAlarm(alarmFor(TimetableReceiver::class.java).single())
        val now = ZonedDateTime.now(MorningRefresh.zone)
        val keys = listOf(Timetable.cacheKey(Station.SEBES, Direction.KA_BATAJNICI, now.toLocalDate()),
            Timetable.cacheKey(Station.ZEMUN, Direction.KA_BATAJNICI, now.toLocalDate()))
        // The result depends on the current hour in Belgrade. From 05:00 on, the load must finish
        // and record today's date; before 05:00 no work is queued and nothing is cached.
        if (now.hour >= 5) {
            waitFor { store.prefs.getString(MorningRefresh.FINISHED, null) == now.toLocalDate().toString() }
            keys.forEach { assertNotNull(store.cachedTimetable(it)) }
        } else {
            // A single idle with the network up gives the receiver its chance to enqueue before
            // the checks below.
            waitFor { true }
            assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("morning-timetable").get().isEmpty())
            keys.forEach { assertNull(store.cachedTimetable(it)) }
        }
        // Either way, exactly one morning alarm remains armed, for the next run.
        assertEquals(1, alarmFor(TimetableReceiver::class.java).size)
    }
}
