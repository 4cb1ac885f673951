/*
 * Checks NoticeParser. parseApi turns a JSON array of posts into Notice values, and parseNotice
 * reads one notice's text into train events plus a line-wide flag and the stations it mentions.
 * The events helper parses text as if it had been posted on 2026-03-05 at 06:00, so that day is
 * the fallback date. post writes the fields the parser reads: the id, an optional date, the
 * rendered title and optional rendered content.
 */
package rs.mivivo.obavestenja

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NoticeParserTest {
    private val day = LocalDate.of(2026, 3, 5)
    private fun events(text: String) = NoticeParser.parseNotice(Notice("1", day, "06:00", text)).events
    /**
     * When date or content is null, the whole key is left out, not written as null.
     */
    private fun post(id: Int, date: String?, title: String, content: String?) =
        """{"id":$id,${date?.let { "\"date\":\"$it\"," } ?: ""}"title":{"rendered":"$title"}""" +
            (content?.let { ""","content":{"rendered":"$it"}""" } ?: "") + "}"

    @Test fun parseApiKeepsMarkedDatedPostsNewestFirst() {
        val json = listOf(
            post(1, "2026-03-05T06:00:00", "BG:VOZ", "<p>07:10 – Voz br. 8001 ne saobraća.</p>"),
            post(2, "2026-03-05T08:00:00", "Obaveštenje", "<p>Bg voz: izmena</p>"),
            post(3, "2026-03-05T09:00:00", "Sopot", "<p>Izmena</p>"),
            post(4, null, "BG:VOZ", "<p>Bez datuma</p>"),
            post(5, "2026-03-05T10:00:00", "BG:VOZ", null),
            post(6, "2026-03-05T05:00:00", "BG:VOZ", "<p>06.03.2026. voz br. 8002 ne saobraća.</p>"),
        ).joinToString(",", "[", "]")
        // Post 3 has no BG:VOZ marker, post 4 has no date and post 5 has no content, so those
        // three drop out. The rest are ordered 08:00, 06:00, 05:00, with tags stripped and post
        // 1's leading "07:10 – " removed.
        assertEquals(listOf(Notice("2", day, "08:00", "Bg voz: izmena"), Notice("1", day, "06:00", "Voz br. 8001 ne saobraća."),
            Notice("6", day, "05:00", "06.03.2026. voz br. 8002 ne saobraća.")),
            NoticeParser.parseApi(json))
    }

    @Test fun severalNumbersAndTimesInOneBlockPairByPosition() {
        // The numbers and times pair by their order: 8001 with 06:00 = 360 and 8003 with 07:00 =
        // 420. The 6.3.2026 in the text moves the date one day past the post.
        val evs = events("Vozovi br. 8001, 8003 (Batajnica 06:00 i 07:00 – Ovča) neće saobraćati 6.3.2026. godine.")
        assertEquals(listOf(8001 to 360, 8003 to 420), evs.map { it.train to it.depMin })
        assertTrue(evs.all { it.direction == Direction.KA_OVCI && it.effect == Effect.FULL && it.date == day.plusDays(1) })
    }

    @Test fun directionComesFromTwoStationsElseFromTheNumbersParity() {
        // Two named stations fix the route. Ovča to Zemun heads toward Batajnica.
        val byStations = events("Voz br. 8001 (Ovča – Zemun) neće saobraćati.").single()
        assertEquals(listOf(Direction.KA_BATAJNICI, Station.OVCA, Station.ZEMUN),
            listOf(byStations.direction, byStations.origin, byStations.dest))
        // With no stations named, the even number 8002 gives KA_BATAJNICI, the line's two ends as
        // the route, and no departure time.
        val byParity = events("Voz br. 8002 neće saobraćati.").single()
        assertEquals(listOf(Direction.KA_BATAJNICI, Station.OVCA, Station.BATAJNICA, null),
            listOf(byParity.direction, byParity.origin, byParity.dest, byParity.depMin))
    }

    @Test fun otherLinesAreLeftOut() {
        // A run to Resnik gives no event and does not make the notice line-wide.
        val p = NoticeParser.parseNotice(Notice("1", day, "06:00", "Voz br. 8001 (Beograd Centar 06:40 – Resnik) neće saobraćati."))
        assertEquals(listOf<TrainEvent>(), p.events)
        assertEquals(false, p.lineGeneric)
    }

    @Test fun skippedStationsOfPartialRuns() {
        fun skipped(text: String) = events(text).single().let { it.effect to it.skipped }
        // Running Batajnica → Ovča only as far as Pančevački most skips the four stations after
        // it.
        assertEquals(Effect.PARTIAL to setOf(Station.KRNJACA_MOST, Station.KRNJACA_UKRSNICA, Station.SEBES, Station.OVCA),
            skipped("Voz br. 8007 (Batajnica 08:00 – Ovča) saobraćaće samo na relaciji Batajnica – Pančevački most."))
        // The missing section runs from Ovča to Pančevački most, and the bridge station itself is
        // kept.
        assertEquals(Effect.PARTIAL to setOf(Station.OVCA, Station.SEBES, Station.KRNJACA_UKRSNICA, Station.KRNJACA_MOST),
            skipped("Voz br. 8004 (Ovča 06:30 – Batajnica) na delu relacije Ovča – Pančevački most izostaje."))
        // From Pančevački most to Batajnica, every later stop up to and including Batajnica is
        // skipped.
        assertEquals(Effect.PARTIAL to setOf(Station.VUKOV_SPOMENIK, Station.KARADJORDJEV_PARK, Station.BEOGRAD_CENTAR,
            Station.NOVI_BEOGRAD, Station.TOSIN_BUNAR, Station.ZEMUN, Station.ALTINA, Station.ZEMUNSKO_POLJE,
            Station.KAMENDIN, Station.BATAJNICA),
            skipped("Voz br. 8004 (Ovča 06:30 – Batajnica) na delu relacije Pančevački most – Batajnica izostaje."))
        // Ending at Vukov spomenik skips Pančevački most and everything after it.
        assertEquals(Effect.PARTIAL to setOf(Station.PANCEVACKI_MOST, Station.KRNJACA_MOST, Station.KRNJACA_UKRSNICA,
            Station.SEBES, Station.OVCA),
            skipped("Voz br. 8001 (Batajnica 06:00 – Ovča) saobraćaće samo do stanice Vukov spomenik."))
        // A shortened run that names no stations becomes GENERIC with no skipped stations.
        assertEquals(Effect.GENERIC to emptySet<Station>(), skipped("Voz br. 8001 saobraćaće skraćeno."))
    }

    @Test fun aDateInTheTextServesSentencesWithoutOne() {
        // The date in an earlier sentence carries over to a train sentence that has none.
        assertEquals(LocalDate.of(2026, 3, 9), events("Dana 9.3.2026. menja se red vožnje. Voz br. 8001 neće saobraćati.").single().date)
        // 31 February is not a real date, so the post's own day is used.
        assertEquals(day, events("Voz br. 8001 neće saobraćati 31.2.2026.").single().date)
    }

    @Test fun aNoticeNamingOnlyStationsIsLineWide() {
        // Naming a station without any train number makes the notice line-wide, and that station
        // is recorded as mentioned.
        val p = NoticeParser.parseNotice(Notice("1", day, "06:00", "Zbog radova na stanici Vukov spomenik zatvoren je ulaz."))
        assertEquals(true to setOf(Station.VUKOV_SPOMENIK), p.lineGeneric to p.mentionedStations)
    }
}
