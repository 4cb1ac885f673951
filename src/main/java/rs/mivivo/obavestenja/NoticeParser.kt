/*
 * Turns posts from a JSON feed into dated notices, then breaks each notice into per-train events
 * with a direction, origin, destination, departure time and effect. parseApi strips HTML, keeps
 * only posts whose title or text carries the service marker, and sorts them newest first.
 * parseNotice splits the text into sentences, cuts each sentence at every train-number phrase, and
 * reads numbers, stations and times from the clipped route part of each block. Station order is
 * the enum's ordinal order, and isAhead, route and skippedStations all rely on it to tell
 * direction and to find which stops a partial run leaves out.
 */
package rs.mivivo.obavestenja

import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.jsoup.Jsoup

/**
 * Preuzimanje i tumačenje obaveštenja za BG:VOZ: iz teksta obaveštenja izvodi
 * pogođene vozove, smer, relaciju, vreme polaska i vrstu izmene.
 */
object NoticeParser {

    /**
     * Tested against normalized text, so the patterns are written without diacritics; any hit
     * marks the train, or the whole notice, as belonging to other lines.
     */
    private val OUTSIDE = Regex(
        "resnik|lazarev|rakovic|mladenov|pancev(?!ack)|\\bvrs[ca]|kijev|knezev|barajev|" +
            "ripanj|ralj|sopot|zrenjanin|novi sad|novog sada|subotic|pazov|indji|valjev|" +
            "\\bnis\\b|uzic|vreoc|stepojev|bela rek|\\bleskov|borak"
    )
    private val TRAIN_START = Regex("voz(?:ovi)?\\s*br\\.?\\s*")
    /**
     * Anchored at the block start, so only four-digit numbers right after the train phrase are
     * taken, separated by spaces, commas or "i".
     */
    private val NUMBERS = Regex("^((?:\\d{4}[\\s,i]*)+)")
    /**
     * The lookarounds reject digits joined to other digits or a following ".dd", so 12.05.2024 is
     * not read as 12:05; hours are not range-checked here, and out-of-day values are filtered
     * later.
     */
    private val TIME = Regex("(?<!\\d)(\\d{1,2})[:.](\\d{2})(?!\\.?\\d)")
    private val DATE = Regex("(\\d{1,2})\\.\\s*(\\d{1,2})\\.\\s*(\\d{4})")
    /**
     * Splits only where punctuation is followed by whitespace and then an uppercase letter or a
     * quote, so "br. 8001" does not break a sentence.
     */
    private val SENTENCE_SPLIT = Regex(
        "(?<=[.!?])\\s+(?=[A-ZČĆŠĐŽ„\"“])"
    )
    /** The same lookahead as in TIME, so a leading date such as 06.03.2026. stays in the text. */
    private val LEADING_TIME = Regex("^\\d{1,2}[:.]\\d{2}(?!\\.?\\d)\\s*[–-]?\\s*")

    /**
     * Lowercases and folds diacritics so every later keyword and regex test can use plain ASCII;
     * "đ" becomes two letters, so indices in the result do not line up with the raw text.
     */
    fun norm(s: String): String = s
        .lowercase()
        .replace("đ", "dj")
        .replace('č', 'c').replace('ć', 'c').replace('š', 's').replace('ž', 'z')

    /**
     * Starts from the day before today, so notices published late on the previous day are still
     * returned.
     */
    fun apiUrl(today: LocalDate): String =
        "https://www.srbvoz.rs/wp-json/wp/v2/info_post" +
            "?per_page=50&search=BG%3AVOZ" +
            "&after=${today.minusDays(1)}T00:00:00" +
            "&_fields=id,date,title,content"

    fun pageUrl(id: String): String = "https://www.srbvoz.rs/?post_type=info_post&p=$id"

    fun parseApi(json: String): List<Notice> {
        val arr = JSONArray(json)
        val out = mutableListOf<Notice>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing title or content object becomes an empty string before HTML parsing, so a
            // malformed entry yields no text instead of throwing.
            val title = Jsoup.parse(o.optJSONObject("title")?.optString("rendered") ?: "").text()
            val content = Jsoup.parse(o.optJSONObject("content")?.optString("rendered") ?: "").text()
                .trim().replace(LEADING_TIME, "")
            if (content.isEmpty()) continue
            val joined = norm("$title $content")
            if ("bg:voz" !in joined && "bg voz" !in joined) continue
            // A missing or unparsable date skips only this post; getString's exception is caught
            // by runCatching.
            val ldt = runCatching { LocalDateTime.parse(o.getString("date")) }.getOrNull() ?: continue
            out += Notice(o["id"].toString(), ldt.toLocalDate(),
                "%02d:%02d".format(ldt.hour, ldt.minute), content)
        }
        // Ordering on the time string works because it is zero-padded "HH:mm".
        return out.sortedWith(compareByDescending<Notice> { it.date }.thenByDescending { it.time })
    }

    fun parseNotice(n: Notice): ParsedNotice {
        // A date written anywhere in the notice is the default for sentences without their own
        // date; otherwise the publish date is used.
        val fallbackDate = findDate(n.text) ?: n.date
        val events = mutableListOf<TrainEvent>()
        for (sentRaw in SENTENCE_SPLIT.split(n.text)) {
            val s = norm(sentRaw)
            val effect = effectOf(s)
            val date = findDate(sentRaw) ?: fallbackDate

            val starts = TRAIN_START.findAll(s).toList()
            for ((si, st) in starts.withIndex()) {
                // Each block runs from the end of one train phrase to the start of the next, or to
                // the sentence end, so "voz br. 8001 … voz br. 8002 …" gives two blocks.
                val end = if (si + 1 < starts.size) starts[si + 1].range.first else s.length
                val block = s.substring(st.range.last + 1, end)
                val nums = NUMBERS.find(block)?.value
                    ?.let { Regex("\\d{4}").findAll(it).map { m -> m.value.toInt() }.toList() }
                    ?: emptyList()
                if (nums.isEmpty()) continue
                val routePart = cutRoutePart(block)
                if (OUTSIDE.containsMatchIn(routePart)) continue    // tuđi voz: Borak/Resnik/…
                val stations = stationsIn(routePart)
                // Minutes since midnight: 7:45 becomes 465, and anything of 1440 or more is
                // dropped.
                val times = TIME.findAll(routePart)
                    .map { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
                    .filter { it < 24 * 60 }.toList()

                nums.forEachIndexed { idx, num ->
                    val relevant = (num in 8000..8099) || num == 8340 || stations.size >= 2
                    if (!relevant) return@forEachIndexed
                    val dir = when {
                        // With two distinct stations, direction comes from their ordinals: if the
                        // second has the higher ordinal, the train goes KA_OVCI.
                        stations.size >= 2 && stations[0] != stations[1] ->
                            if (stations[1].ordinal > stations[0].ordinal)
                                Direction.KA_OVCI else Direction.KA_BATAJNICI
                        // bez dve različite stanice smer se određuje parnošću broja voza
                        num in 8000..8099 || num == 8340 ->
                            if (num % 2 == 1) Direction.KA_OVCI else Direction.KA_BATAJNICI
                        else -> return@forEachIndexed
                    }
                    // These are the start and end used for the chosen direction when the text
                    // names no station.
                    val orig = if (dir == Direction.KA_OVCI) Station.BATAJNICA else Station.OVCA
                    val term = if (dir == Direction.KA_OVCI) Station.OVCA else Station.BATAJNICA
                    val o = stations.getOrNull(0) ?: orig
                    // destinacija mora biti ispred polazišta u smeru kretanja,
                    // inače se uzima krajnja stanica
                    val d = stations.getOrNull(1)
                        ?.let { cand -> if (cand != o && isAhead(o, cand, dir)) cand else null }
                        ?: term
                    // Times are paired with numbers by position only when the counts match; any
                    // other count leaves the departure null.
                    val dep = when {
                        times.size == nums.size -> times[idx]
                        times.size == 1 && nums.size == 1 -> times[0]
                        else -> null
                    }
                    // A PARTIAL sentence whose skipped stops cannot be worked out is stored as
                    // GENERIC.
                    val skipped = if (effect == Effect.PARTIAL) skippedStations(s, o, d, dir) else emptySet()
                    events += TrainEvent(num, date, dir, o, d, dep,
                        if (effect == Effect.PARTIAL && skipped.isEmpty()) Effect.GENERIC else effect,
                        skipped, sentRaw.trim())
                }
            }
        }
        val full = norm(n.text)
        val hasSections = TRAIN_START.containsMatchIn(full)
        val stations = stationsIn(full).toSet()
        // True for a notice that names stations but has no train phrase, no events and no
        // other-line place, so it concerns the stations themselves rather than trains.
        val infraOnly = events.isEmpty() && !hasSections &&
            !OUTSIDE.containsMatchIn(full) && stations.isNotEmpty()
        return ParsedNotice(n, events, infraOnly, stations)
    }

    private fun isAhead(origin: Station, dest: Station, dir: Direction): Boolean =
        if (dir == Direction.KA_OVCI) dest.ordinal > origin.ordinal else dest.ordinal < origin.ordinal

    /**
     * The partial keywords are checked first, so a sentence with both "izostaje" and "ne saobraca"
     * counts as PARTIAL.
     */
    private fun effectOf(ns: String): Effect = when {
        listOf("izostaje", "na delu relacije", "samo na relaciji", "samo do", "skracen")
            .any { it in ns } -> Effect.PARTIAL
        listOf("nece saobracati", "ne saobraca", "otkazan").any { it in ns } -> Effect.FULL
        else -> Effect.GENERIC
    }

    // odseci sve posle klauzula koje nisu o tom konkretnom vozu
    private fun cutRoutePart(block: String): String {
        // The earliest index of any listed keyword marks the cut; if none is found, the whole
        // block is kept.
        val cut = listOf(" izostaje", "na delu", "nece", "kao i", "samo", "saobrac", "ne saobraca")
            .map { block.indexOf(it) }.filter { it >= 0 }.minOrNull()
        return block.substring(0, cut ?: block.length)
    }

    /**
     * Runs every station's regex over the text and sorts the hits by position, giving stations in
     * order of mention; a station mentioned twice appears twice.
     */
    fun stationsIn(text: String): List<Station> = Station.entries
        .flatMap { st -> st.regex.findAll(text).map { it.range.first to st } }
        .sortedBy { it.first }.map { it.second }

    private fun skippedStations(ns: String, o: Station, d: Station, dir: Direction): Set<Station> {
        val path = route(o, d, dir)
        val relIdx = ns.indexOf("relacij")   // "relaciji", "relacije", "relaciji," — isto
        // "samo na relaciji A … B": every station on the path outside the inclusive segment A..B
        // is skipped.
        if ("samo na relaciji" in ns && relIdx >= 0) {
            val pts = stationsIn(ns.substring(relIdx))
            if (pts.size >= 2) {
                val seg = segment(path, pts[0], pts[1]).toSet()
                return path.filter { it !in seg }.toSet()
            }
        }
        if (relIdx >= 0 && ("izostaje" in ns || "na delu relacije" in ns)) {
            val pts = stationsIn(ns.substring(relIdx))
            if (pts.size >= 2) {
                val seg = segment(path, pts[0], pts[1])
                // If the segment starts at the origin, its last station is left out of the set;
                // otherwise its first station is.
                if (seg.isNotEmpty()) return (if (seg.first() == o) seg.dropLast(1) else seg.drop(1)).toSet()
            }
        }
        // range.last is the index of the trailing space, so the search starts right at the stop
        // name; with path A,B,C,D and stop B, the result is {C,D}.
        val cutWord = Regex("samo do |skracen\\w* do |saobracace do ").find(ns)?.range?.last
        if (cutWord != null) {
            val stop = stationsIn(ns.substring(cutWord)).firstOrNull()
            if (stop != null && stop in path)
                return path.drop(path.indexOf(stop) + 1).toSet()
        }
        return emptySet()
    }

    /**
     * Returns the inclusive sublist in path order whatever the argument order, or an empty list if
     * either station is off the path.
     */
    private fun segment(path: List<Station>, a: Station, b: Station): List<Station> {
        val ia = path.indexOf(a); val ib = path.indexOf(b)
        if (ia < 0 || ib < 0) return emptyList()
        val lo = minOf(ia, ib); val hi = maxOf(ia, ib)
        return path.subList(lo, hi + 1)
    }

    /**
     * Only the first d.m.yyyy match is used, and an impossible date such as 31.2. gives null.
     */
    private fun findDate(text: String): LocalDate? {
        val m = DATE.find(text) ?: return null
        return runCatching {
            LocalDate.of(m.groupValues[3].toInt(), m.groupValues[2].toInt(), m.groupValues[1].toInt())
        }.getOrNull()
    }
}

/**
 * Stations in travel order by ordinal, inclusive at both ends: KA_OVCI from ordinal 2 to 5 gives
 * 2..5, KA_BATAJNICI from 5 to 2 gives 5,4,3,2, and a destination behind the origin leaves just
 * the origin.
 */
fun route(origin: Station, dest: Station, dir: Direction): List<Station> {
    val all = Station.entries
    return if (dir == Direction.KA_OVCI)
        all.subList(origin.ordinal, maxOf(origin.ordinal, dest.ordinal) + 1)
    else
        all.subList(minOf(origin.ordinal, dest.ordinal), origin.ordinal + 1).reversed()
}
