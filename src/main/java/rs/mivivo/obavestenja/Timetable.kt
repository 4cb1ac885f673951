/*
 * Builds timetable search URLs for one line's stations, parses the result pages into departures
 * sorted by time, and caches them per station, direction and day. load is the entry point: it
 * tries the cache, honours a stored pause deadline, fetches through Http, runs parse and saves the
 * result, and falls back to the cached table on failure. statuses and linesForNotice join parsed
 * notices to those departures through matchRow. The object keeps no mutable state of its own; all
 * persistence goes through the passed Store.
 */
package rs.mivivo.obavestenja

import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import org.jsoup.Jsoup

object Timetable {

    /**
     * Preference key for an epoch-millisecond deadline; load refuses to fetch until that moment
     * passes.
     */
    private const val PAUSE = "svPauseUntil"
    /**
     * Shared by url and parse, so the requested date and the date checked in the result table
     * always use the same pattern.
     */
    private val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT)
    // 24-hour HH:MM
    private val clock = "\\b([01]\\d|2[0-3]):([0-5]\\d)\\b".toRegex()
    private val day = "\\d{2}\\.\\d{2}\\.\\d{4}".toRegex()

    // Srbija Voz station codes.
    private fun code(s: Station): String = when (s) {
        Station.BATAJNICA -> "16204"
        Station.KAMENDIN -> "01016"
        Station.ZEMUNSKO_POLJE -> "16001"
        Station.ALTINA -> "01017"
        Station.ZEMUN -> "16002"
        Station.TOSIN_BUNAR -> "16012"
        Station.NOVI_BEOGRAD -> "16003"
        Station.BEOGRAD_CENTAR -> "16052"
        Station.KARADJORDJEV_PARK -> "16053"
        Station.VUKOV_SPOMENIK -> "16054"
        Station.PANCEVACKI_MOST -> "16013"
        // Two different stops both named Krnjača.
        Station.KRNJACA_MOST -> "16016"
        Station.KRNJACA_UKRSNICA -> "16015"
        Station.SEBES -> "16006"
        Station.OVCA -> "16007"
    }

    // True when the station is the line's end in the given direction.
    fun isTerminal(s: Station, dir: Direction) =
        (dir == Direction.KA_OVCI && s == Station.OVCA) ||
            (dir == Direction.KA_BATAJNICI && s == Station.BATAJNICA)

    // One URL path segment: upper-cased, URL-encoded station name and its code.
    private fun segment(s: Station): String {
        // The crossing stop is sent under the plain name, so the two Krnjača stops differ only by
        // their code.
        val name = if (s == Station.KRNJACA_UKRSNICA) "Krnjača" else s.label
        // URLEncoder uses form encoding, which writes a space as a plus sign; turning it into %20
        // keeps a multi-word name valid in a path segment.
        return URLEncoder.encode(name.uppercase(Locale.ROOT), "UTF-8")
            .replace("+", "%20") + "/" + code(s)
    }

    fun url(s: Station, dir: Direction, date: LocalDate): String {
        // Enum comparison follows declaration order, so toward Batajnica any station declared
        // after ZEMUN is searched only as far as Zemun.
        val terminal = if (dir == Direction.KA_OVCI) Station.OVCA
        else if (s > Station.ZEMUN) Station.ZEMUN else Station.BATAJNICA
        return "https://w3.srbvoz.rs/redvoznje//direktni/" + segment(s) + "/" +
            segment(terminal) + "/" + date.format(fmt) + "/0000/en"
    }

    /**
     * Changing this format leaves every previously stored timetable unreachable.
     */
    fun cacheKey(s: Station, dir: Direction, date: LocalDate) = "sv1|${s.name}|${dir.name}|$date"

    // Pure parse of one search result page. The table day must equal the
    // requested day. Only trains 8000–8099 and 8340 count; odd numbers run
    // toward Ovča.
    fun parse(html: String, date: LocalDate? = null, dir: Direction? = null,
        station: Station? = null): List<Departure> {
        val doc = Jsoup.parse(html)
        // Keyed by train number, so a train listed twice keeps only its last row.
        val out = linkedMapOf<Int, Departure>()
        val cells = doc.select("tr > td.brvoza")
        // An empty or unrecognised page throws rather than returning an empty list, so load never
        // caches a page that failed to parse.
        if (cells.isEmpty()) error("Srbija Voz nije vratio prepoznatljivu tabelu polazaka.")
        for (cell in cells) {
            val n = cell.text().toIntOrNull()
                ?: error("Nepoznat format broja voza.")
            if (n !in 8000..8099 && n != 8340) continue
            // Train 8001 is odd and counts toward Ovča; 8002 counts toward Batajnica.
            val toOvca = n % 2 == 1
            if (dir != null && (dir == Direction.KA_OVCI) != toOvca) continue // requested direction only

            val departure = cell.nextElementSibling()?.text().orEmpty()
            if (date != null) day.find(departure)?.value.let {
                if (it != date.format(fmt)) error("Datum polaska ne odgovara upitu.")
            }
            val m = clock.find(departure)
                ?: error("Nedostaje vreme polaska voza $n.")
            val from = if (toOvca) "Batajnica" else "Ovča"
            // The same declaration-order test as in url, so the label matches the shortened
            // search.
            val terminal = if (toOvca) "Ovča"
            else if (station != null && station > Station.ZEMUN) "Zemun ili dalje"
            else "Batajnica"
            // Minutes since midnight: 07:45 gives 7 * 60 + 45 = 465.
            out[n] = Departure(n, m.groupValues[1].toInt() * 60 +
                m.groupValues[2].toInt(), from, terminal)
        }
        return out.values.sortedBy { it.minutes }
    }

    // A cached timetable fetched before today's morning refresh is stale once
    // that refresh time has passed.
    fun needsRefresh(date: LocalDate, fetched: Long, now: Long): Boolean {
        val start = MorningRefresh.start(date)
        // With a refresh start of 06:00, a table fetched at 05:30 is stale at 06:10, while one
        // fetched at 06:05 stays fresh.
        return fetched < start && now >= start
    }

    // Cache-first. On failure a cached table (if any) is served; without a
    // cache the error propagates and nothing partial is ever stored.
    @Synchronized
    fun load(store: Store, s: Station, dir: Direction, date: LocalDate,
        force: Boolean): Result<Pair<Long, List<Departure>>> {
        // load is synchronized, so concurrent calls run one after another and a later call finds
        // the table an earlier one saved.
        val key = cacheKey(s, dir, date)
        val cached = store.cachedTimetable(key)
        val now = System.currentTimeMillis()
        // force skips only this check, not the fallback: a forced refresh that fails still returns
        // the cached table.
        if (!force && cached != null && !needsRefresh(date, cached.first, now))
            return Result.success(cached)
        // Any failure inside becomes a success carrying the cached pair with its original fetch
        // time; the error reaches the caller only when nothing was cached.
        return runCatching {
            val pauseUntil = store.prefs.getLong(PAUSE, 0)
            // Rounds the remaining wait up to whole minutes: 61,000 ms left shows as 2 min.
            if (pauseUntil > now) error("Srbija Voz ograničava pristup. Pokušajte za ${(pauseUntil - now + 59_999) / 60_000} min.")
            val html = try {
                Http.get(url(s, dir, date))
            } catch (e: Http.Restricted) {
                // access restricted: pause requests for the given interval
                store.prefs.edit().putLong(PAUSE,
                    System.currentTimeMillis() + e.seconds * 1000L).apply()
                // The same rounding in seconds: 61 s shows as 2 min.
                error("Srbija Voz ograničava pristup. Pokušajte za ${(e.seconds + 59) / 60} min.")
            }
            val rows = parse(html, date, dir, s)
            // Saved only after parse succeeds, so a failed parse leaves the old entry untouched.
            store.saveTimetable(key, rows)
            System.currentTimeMillis() to rows
        }.recoverCatching { cached ?: throw it }
    }

    // 1) exact train-number match, then 2) the nearest departure within
    // ±3 min of the event's time at the station
    fun matchRow(ev: TrainEvent, s: Station, dir: Direction,
        rows: List<Departure>): Departure? {
        // A direction mismatch rules out even an exact train-number match.
        if (ev.direction != dir) return null
        rows.find { it.train == ev.train }?.let { return it }
        if (!ev.route.contains(s)) return null
        val target = ev.timeAt(s) ?: return null
        // Target 430 with rows at 428 and 433 keeps both and picks 428; on a tie the earlier row
        // in the list wins.
        return rows.filter { abs(it.minutes - target) <= 3 }
            .minByOrNull { abs(it.minutes - target) }
    }

    private fun rank(s: DepartureStatus) = when (s) {
        DepartureStatus.CANCELLED -> 3
        DepartureStatus.NOT_STOPPING -> 2
        DepartureStatus.CHANGED -> 1
        DepartureStatus.NORMAL -> 0
    }

    // Per matched train; the strongest effect wins, ties keep the first
    // notice seen.
    fun statuses(notices: List<Notice>, s: Station, dir: Direction,
        date: LocalDate, rows: List<Departure>): Map<Int, DepartureInfo> {
        val out = hashMapOf<Int, DepartureInfo>()
        for (pn in notices.map { NoticeParser.parseNotice(it) }) {
            for (ev in pn.events) {
                if (ev.date != date || ev.direction != dir) continue
                val status = when (ev.effect) {
                    Effect.FULL -> DepartureStatus.CANCELLED
                    // This continue skips the whole event, so a partial event that doesn't skip
                    // this station leaves no status.
                    Effect.PARTIAL -> if (s in ev.skipped) DepartureStatus.NOT_STOPPING else continue
                    Effect.GENERIC -> DepartureStatus.CHANGED
                }
                // An event with no matching row is still stored under its own train number, which
                // may not be in rows.
                val t = matchRow(ev, s, dir, rows)?.train ?: ev.train
                val cur = out[t]
                // CHANGED followed by CANCELLED stores CANCELLED; a second CANCELLED keeps the
                // first notice's text.
                if (cur != null && rank(status) <= rank(cur.status)) continue
                out[t] = DepartureInfo(status, pn.notice.text)
            }
        }
        return out
    }

    data class StationLine(val text: String, val bad: Boolean)

    // Lines for one notice, one per (station, direction, train); several
    // subscriptions for the same station and direction count once.
    fun linesForNotice(pn: ParsedNotice, subs: List<Subscription>,
        rowsFor: (Station, Direction, LocalDate) -> List<Departure>): List<StationLine> {
        val out = linkedMapOf<String, StationLine>()
        val scopes = subs.distinctBy { it.station to it.direction }
        for (sub in scopes) {
            for (ev in pn.events) {
                if (ev.direction != sub.direction || sub.station !in ev.route) continue
                // partial events only matter where the station is skipped
                if (ev.effect == Effect.PARTIAL && sub.station !in ev.skipped) continue
                // Rows are requested for each event's own date, so a notice covering several days
                // uses each day's timetable.
                val dep = matchRow(ev, sub.station, sub.direction,
                    rowsFor(sub.station, sub.direction, ev.date))
                // Without a matched row the time comes from the event and is marked approximate
                // with the oko prefix.
                val time = dep?.let { hhmm(it.minutes) }
                    ?: ev.timeAt(sub.station)?.let { "oko ${hhmm(it)}" }
                val what = when (ev.effect) {
                    Effect.FULL -> "otkazan"
                    Effect.PARTIAL -> "ne staje"
                    Effect.GENERIC -> "izmena"
                }
                val subject = dep?.train ?: ev.train
                // A later event for the same station, direction and train overwrites the earlier
                // line but keeps its position.
                val key = "${sub.station}|${sub.direction}|$subject"
                // bad is true for cancellations and skipped stops and false for generic changes.
                out[key] = StationLine("${sub.station.label} (${sub.direction.label}): " +
                    "${time?.let { "$it – " } ?: ""}voz $subject $what",
                    ev.effect != Effect.GENERIC)
            }
        }
        return out.values.toList()
    }
}
