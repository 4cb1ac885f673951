package rs.mivivo.obavestenja

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimetableTest {
    private val day = LocalDate.of(2026, 3, 5)
    private fun page(vararg rows: Pair<Int, String>) = rows.joinToString("", "<table>", "</table>") {
        "<tr><td class=\"brvoza\">${it.first}</td><td>${it.second}</td></tr>"
    }
    private fun event(train: Int = 8001, effect: Effect = Effect.FULL, dep: Int? = 360, skipped: Set<Station> = emptySet()) =
        TrainEvent(train, day, Direction.KA_OVCI, Station.BATAJNICA, Station.OVCA, dep, effect, skipped, "")
    private val rows = listOf(Departure(8001, 372, "Batajnica", "Ovča"), Departure(8003, 434, "Batajnica", "Ovča"))

    @Test fun parseKeepsTheLinesTrainsOfTheAskedDirectionAndDay() {
        val html = page(8003 to "05.03.2026 07:00", 8802 to "05.03.2026 06:00", 8001 to "05.03.2026 06:00", 8002 to "05.03.2026 06:30")
        assertEquals(listOf(Departure(8001, 360, "Batajnica", "Ovča"), Departure(8003, 420, "Batajnica", "Ovča")),
            Timetable.parse(html, day, Direction.KA_OVCI, Station.BATAJNICA))
        assertEquals(listOf(Departure(8002, 390, "Ovča", "Zemun ili dalje")),
            Timetable.parse(html, day, Direction.KA_BATAJNICI, Station.VUKOV_SPOMENIK))
        listOf(page(8001 to "06.03.2026 06:00"), page(8001 to "05.03.2026"), "<p>Nema polazaka</p>").forEach {
            assertTrue(it, runCatching { Timetable.parse(it, day, Direction.KA_OVCI) }.isFailure)
        }
    }

    @Test fun matchRowTakesTheNumberThenTheNearestTimeWithinThreeMinutes() {
        assertEquals(8003, Timetable.matchRow(event(8003, dep = null), Station.ZEMUN, Direction.KA_OVCI, rows)?.train)
        assertEquals(8001, Timetable.matchRow(event(8101, dep = 363), Station.ZEMUN, Direction.KA_OVCI, rows)?.train)
        assertNull(Timetable.matchRow(event(8101, dep = 364), Station.ZEMUN, Direction.KA_OVCI, rows))
        assertNull(Timetable.matchRow(event(8001), Station.ZEMUN, Direction.KA_BATAJNICI, rows))
    }

    @Test fun statusesKeepTheStrongestEffect() {
        fun notice(text: String) = Notice("1", day, "06:00", text)
        val notices = listOf(notice("Voz br. 8003 ima izmenu 5.3.2026."), notice("Voz br. 8003 neće saobraćati 5.3.2026."),
            notice("Voz br. 8001 (Batajnica – Ovča) 5.3.2026. saobraćaće samo do stanice Sebeš."))
        val st = Timetable.statuses(notices, Station.ZEMUN, Direction.KA_OVCI, day, rows)
        assertEquals(mapOf(8003 to DepartureStatus.CANCELLED), st.mapValues { it.value.status })
        assertEquals(DepartureStatus.NOT_STOPPING, Timetable.statuses(notices, Station.OVCA, Direction.KA_OVCI, day, rows)[8001]?.status)
    }

    @Test fun linesForNoticeNameEachStationDirectionAndTrainOnce() {
        val subs = listOf(Subscription("a", Station.ZEMUN, Direction.KA_OVCI, 0, 1439, emptySet(), true, true),
            Subscription("b", Station.ZEMUN, Direction.KA_OVCI, 600, 700, emptySet(), true, true),
            Subscription("c", Station.OVCA, Direction.KA_OVCI, 0, 1439, emptySet(), true, true))
        val pn = ParsedNotice(Notice("1", day, "06:00", ""),
            listOf(event(), event(8101, Effect.GENERIC, 500), event(8001, Effect.PARTIAL, skipped = setOf(Station.OVCA))), false, emptySet())
        assertEquals(listOf(Timetable.StationLine("Zemun (ka Ovči): 06:12 – voz 8001 otkazan", true),
            Timetable.StationLine("Zemun (ka Ovči): oko 08:32 – voz 8101 izmena", false),
            Timetable.StationLine("Ovča (ka Ovči): 06:12 – voz 8001 ne staje", true),
            Timetable.StationLine("Ovča (ka Ovči): oko 09:08 – voz 8101 izmena", false)),
            Timetable.linesForNotice(pn, subs) { _, _, _ -> rows.take(1) })
    }

    @Test fun aTableFetchedBeforeFiveIsStaleFromFive() {
        val five = MorningRefresh.start(day)
        assertEquals(listOf(true, false, false), listOf(Timetable.needsRefresh(day, five - 1, five),
            Timetable.needsRefresh(day, five, five + 1), Timetable.needsRefresh(day, five - 2, five - 1)))
    }

    @Test fun loadFallsBackOnTheCachedTableWhenTheDownloadFails() {
        val store = Store(ApplicationProvider.getApplicationContext())
        store.prefs.edit().putLong("svPauseUntil", System.currentTimeMillis() + 61_000).commit()
        val failed = Timetable.load(store, Station.ZEMUN, Direction.KA_OVCI, day, false)
        assertEquals("Srbija Voz ograničava pristup. Pokušajte za 2 min.", failed.exceptionOrNull()?.message)
        store.saveTimetable(Timetable.cacheKey(Station.ZEMUN, Direction.KA_OVCI, day), rows)
        assertEquals(rows, Timetable.load(store, Station.ZEMUN, Direction.KA_OVCI, day, true).getOrThrow().second)
    }
}
