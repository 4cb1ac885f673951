/*
 * Exercises Matcher.alerts, which pairs parsed notices with subscriptions at a given moment and
 * returns alerts with a key, a title and a text. The helpers build train 8001 running Batajnica →
 * Ovča on Thursday 2026-03-05 at 07:00, a notice that mentions Zemun, and an all-day, every-day
 * Zemun subscription toward Ovča. Each test varies one of these and reads the titles, keys or
 * count that come out.
 */
package rs.mivivo.obavestenja

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class MatcherTest {
    private val today = LocalDate.of(2026, 3, 5) // a Thursday
    private val now = today.atTime(7, 0)
    /**
     * dep is minutes after midnight; 420 is 07:00.
     */
    private fun event(effect: Effect = Effect.FULL, skipped: Set<Station> = emptySet(), date: LocalDate = today, dep: Int? = 420) =
        TrainEvent(8001, date, Direction.KA_OVCI, Station.BATAJNICA, Station.OVCA, dep, effect, skipped, "Voz br. 8001 …")
    private fun notice(vararg events: TrainEvent, generic: Boolean = false, date: LocalDate = today) =
        ParsedNotice(Notice("7", date, "06:00", "Radovi na stanici Zemun."), events.toList(), generic, setOf(Station.ZEMUN))
    private fun sub(start: Int = 0, end: Int = 1439, station: Station = Station.ZEMUN, days: Set<Int> = emptySet(),
        enabled: Boolean = true) = Subscription("s", station, Direction.KA_OVCI, start, end, days, days.isEmpty(), enabled)
    private fun titles(vararg p: ParsedNotice, subs: List<Subscription> = listOf(sub()), at: LocalDateTime = now) =
        Matcher.alerts(p.toList(), subs, at).map { it.title }

    @Test fun theWindowHoldsBothEnds() {
        // 8001 leaves Batajnica at 07:00 and reaches Zemun (12 min on) at 07:12 = 432.
        assertEquals(listOf("Otkazan voz • Zemun, ka Ovči"), titles(notice(event()), subs = listOf(sub(432, 432))))
        // Windows ending at 431 or starting at 433 miss 432 by one minute, so no alert is made.
        assertEquals(listOf<String>(), titles(notice(event()), subs = listOf(sub(433, 480), sub(0, 431))))
    }

    @Test fun aTrainGoneForMoreThanAMinuteIsSkipped() {
        // At 07:13 the train passed Zemun one minute ago and still counts; one second later it
        // does not.
        assertEquals(1, titles(notice(event()), at = today.atTime(7, 13)).size)
        assertEquals(0, titles(notice(event()), at = today.atTime(7, 13, 1)).size)
        // Without a departure time the train cannot be placed in the day, so only the date
        // decides: yesterday's is dropped and today's is kept.
        assertEquals(0, titles(notice(event(dep = null, date = today.minusDays(1)))).size)
        assertEquals(1, titles(notice(event(dep = null))).size)
    }

    @Test fun aPartialRunAlertsOnlyWhereItSkips() {
        // Skipping only Ovča alerts the Ovča subscription; Zemun, which is still served, gets
        // nothing.
        val partial = notice(event(Effect.PARTIAL, setOf(Station.OVCA)))
        assertEquals(listOf("Voz neće proći kroz Ovča • ka Ovči"),
            titles(partial, subs = listOf(sub(), sub(station = Station.OVCA))))
    }

    @Test fun weekdaysAndDisabledSubscriptions() {
        // Day 5 is Friday, so it misses a Thursday, and a disabled subscription matches nothing.
        // Day 4 is Thursday and matches.
        assertEquals(0, titles(notice(event()), subs = listOf(sub(days = setOf(5)), sub(enabled = false))).size)
        assertEquals(1, titles(notice(event()), subs = listOf(sub(days = setOf(4)))).size)
    }

    @Test fun oneAlertPerDateTrainStationAndEffect() {
        // The second notice repeats the FULL event, and keys of the form date|train|station|effect
        // make it count once, while GENERIC is a separate alert.
        val alerts = Matcher.alerts(listOf(notice(event()), notice(event(), event(Effect.GENERIC))), listOf(sub()), now)
        assertEquals(listOf("2026-03-05|8001|ZEMUN|FULL", "2026-03-05|8001|ZEMUN|GENERIC"), alerts.map { it.key })
        assertEquals("Voz 8001 (Batajnica 07:00 → Ovča) neće saobraćati. Na stanici Zemun je trebalo da bude oko 07:12.",
            alerts[0].text)
    }

    @Test fun aLineWideNoticeAlertsAMentionedStationUntilTheNextDay() {
        // A line-wide notice from yesterday alerts only subscriptions at a station it mentions; a
        // notice two days old alerts none.
        assertEquals(listOf("BG:VOZ obaveštenje • Zemun"),
            titles(notice(generic = true, date = today.minusDays(1)), subs = listOf(sub(), sub(station = Station.OVCA))))
        assertEquals(0, titles(notice(generic = true, date = today.minusDays(2))).size)
    }
}
