/*
 * Pins down Scheduler's window arithmetic and MorningRefresh's 05:00 Belgrade times on Thursday
 * 2026-03-05. Times are minutes after midnight, and days are ISO weekdays. The morning
 * subscription, 480–540, shows that a window turns active 120 minutes before it starts and stays
 * active through its last minute.
 */
package rs.mivivo.obavestenja

import java.time.LocalDate
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SchedulerTest {
    private val day = LocalDate.of(2026, 3, 5) // a Thursday
    private fun sub(start: Int, end: Int, days: Set<Int> = emptySet(), enabled: Boolean = true) =
        Subscription("s", Station.ZEMUN, Direction.KA_OVCI, start, end, days, days.isEmpty(), enabled)
    private val morning = listOf(sub(480, 540)) // 08:00–09:00, active from 06:00

    @Test fun aWindowIsActiveFromItsLeadToItsEnd() {
        assertTrue(Scheduler.isActive(morning, day.atTime(6, 0)))
        assertTrue(Scheduler.isActive(morning, day.atTime(9, 0)))
        assertFalse(Scheduler.isActive(morning, day.atTime(5, 59)))
        assertFalse(Scheduler.isActive(morning, day.atTime(9, 1)))
        assertFalse(Scheduler.isActive(listOf(sub(480, 540, enabled = false)), day.atTime(8, 0)))
    }

    @Test fun nextRunTakesATickInsideTheWindowElseItsEnd() {
        // At 08:30 a 10-minute tick gives 08:40, inside the window. At 08:55 the tick would be
        // 09:05, so the window's 09:00 end is used instead.
        assertEquals(day.atTime(8, 40), Scheduler.nextRun(morning, 10, day.atTime(8, 30)))
        assertEquals(day.atTime(9, 0), Scheduler.nextRun(morning, 10, day.atTime(8, 55)))
    }

    @Test fun nextRunWaitsForTheLeadClampedAtMidnight() {
        // At 01:00 the next run is 08:00 minus the 120-minute lead, which is 06:00.
        assertEquals(day.atTime(6, 0), Scheduler.nextRun(morning, 10, day.atTime(1, 0)))
        // The window 01:00–02:00 would turn active at 23:00 the day before, which is clamped to
        // the next midnight.
        assertEquals(day.plusDays(1).atStartOfDay(), Scheduler.nextRun(listOf(sub(60, 120)), 10, day.atTime(23, 0)))
    }

    @Test fun nextRunFindsALaterDayOrNothing() {
        // A Monday-only window seen on Thursday next runs four days later, at its 06:00 lead.
        assertEquals(day.plusDays(4).atTime(6, 0), Scheduler.nextRun(listOf(sub(480, 540, setOf(1))), 10, day.atTime(7, 0)))
        assertNull(Scheduler.nextRun(listOf(sub(480, 540, enabled = false)), 10, day.atTime(7, 0)))
    }

    @Test fun theMorningRefreshIsAtFiveInBelgrade() {
        fun at(h: Int, m: Int) = ZonedDateTime.of(day.atTime(h, m), MorningRefresh.zone)
        // 04:59 still gets today's 05:00; at 05:00 or later the next run is tomorrow's.
        assertEquals(MorningRefresh.start(day), MorningRefresh.next(at(4, 59)))
        assertEquals(MorningRefresh.start(day.plusDays(1)), MorningRefresh.next(at(5, 0)))
        assertEquals(MorningRefresh.start(day.plusDays(1)), MorningRefresh.next(at(13, 0)))
        assertEquals(at(5, 0).toInstant().toEpochMilli(), MorningRefresh.start(day))
    }

    @Test fun hhmmWrapsAroundMidnight() {
        // Minutes wrap modulo 1440: -30 becomes 23:30, 1445 becomes 00:05, and 465 becomes 07:45.
        assertEquals(listOf("23:30", "00:05", "07:45"), listOf(hhmm(-30), hhmm(1445), hhmm(465)))
    }
}
