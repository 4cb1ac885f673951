/*
 * Stores the app's settings, subscriptions, notices, the log of sent notifications and the
 * timetable selection as JSON strings in one private SharedPreferences file, and keeps saved
 * timetables in a second file keyed by caller-built strings. Every getter parses the stored JSON
 * on each access, and every setter serializes the whole collection and writes it with apply().
 * Callers must therefore read, change and write back a complete list or map. The timetable station
 * and direction fall back on the first subscription when never chosen. Saving a timetable also
 * prunes cached entries whose date suffix is before today.
 */
package rs.mivivo.obavestenja

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * Podešavanja i keš plana vožnje, čuvani kao JSON u SharedPreferences.
 */
class Store(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("mivivo", Context.MODE_PRIVATE)
    private val cache: SharedPreferences = context.getSharedPreferences("mivivo_redvoznje", Context.MODE_PRIVATE)

    var subscriptions: List<Subscription>
        get() {
            // A missing key yields an empty list.
            val raw = prefs.getString("subs", null) ?: return emptyList()
            val arr = JSONArray(raw)
            // runCatching ne ruši sve čitanje zbog jednog pokvarenog zapisa.
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                runCatching {
                    val days = o.getJSONArray("days")
                    // An unknown station or direction name makes valueOf throw, so that entry is
                    // dropped instead of mapped.
                    Subscription(
                        id = o.getString("id"),
                        station = Station.valueOf(o.getString("station")),
                        direction = Direction.valueOf(o.getString("direction")),
                        startMin = o.getInt("start"),
                        endMin = o.getInt("end"),
                        days = (0 until days.length()).map { j -> days.getInt(j) }.toSet(),
                        everyDay = o.getBoolean("everyDay"),
                        enabled = o.getBoolean("enabled"),
                    )
                }.getOrNull()
            }
        }
        set(value) {
            val arr = JSONArray()
            // Days are written sorted, so equal sets always serialize to the same text.
            value.forEach { s ->
                arr.put(
                    JSONObject()
                        .put("id", s.id)
                        .put("station", s.station.name)
                        .put("direction", s.direction.name)
                        .put("start", s.startMin)
                        .put("end", s.endMin)
                        .put("days", JSONArray(s.days.sorted()))
                        .put("everyDay", s.everyDay)
                        .put("enabled", s.enabled),
                )
            }
            // The new array replaces the stored one entirely, so passing a partial list deletes
            // the subscriptions left out.
            prefs.edit().putString("subs", arr.toString()).apply()
        }

    /**
     * Defaults to 10 when never set.
     */
    var intervalMin: Int
        get() = prefs.getInt("interval", 10)
        set(v) = prefs.edit().putInt("interval", v).apply()

    /**
     * 0 means no check has been stored yet.
     */
    var lastCheck: Long
        get() = prefs.getLong("lastCheck", 0L)
        set(v) = prefs.edit().putLong("lastCheck", v).apply()

    var lastStatus: String
        get() = prefs.getString("lastStatus", "") ?: ""
        set(v) = prefs.edit().putString("lastStatus", v).apply()

    // Spisak obavještenja je u istoj prefs datoteci kao i podešavanja.
    var notices: List<Notice>
        get() {
            // The "[]" default turns a missing key into an empty list. The "d" field holds
            // LocalDate.toString() output, which LocalDate.parse reads back.
            val arr = JSONArray(prefs.getString("notices", "[]"))
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                runCatching {
                    Notice(
                        id = o.getString("id"),
                        date = LocalDate.parse(o.getString("d")),
                        time = o.getString("t"),
                        text = o.getString("x"),
                    )
                }.getOrNull()
            }
        }
        set(value) {
            val arr = JSONArray()
            value.forEach { n ->
                arr.put(JSONObject().put("id", n.id).put("d", n.date.toString()).put("t", n.time).put("x", n.text))
            }
            prefs.edit().putString("notices", arr.toString()).apply()
        }

    // Plan vožnje ima svoj izbor, koji se pamti odvojeno od pretplata; bez njega
    // se uzima prva pretplata, pa podrazumijevana vrijednost.
    var ttStation: Station
        get() = runCatching { Station.valueOf(prefs.getString("ttStation", null)!!) }.getOrNull()
            ?: subscriptions.firstOrNull()?.station ?: Station.BATAJNICA
        set(v) = prefs.edit().putString("ttStation", v.name).apply()

    /**
     * Resolution order mirrors ttStation: the stored name, then the first subscription's
     * direction, then KA_OVCI.
     */
    var ttDirection: Direction
        get() = runCatching { Direction.valueOf(prefs.getString("ttDirection", null)!!) }.getOrNull()
            ?: subscriptions.firstOrNull()?.direction ?: Direction.KA_OVCI
        set(v) = prefs.edit().putString("ttDirection", v.name).apply()

    /**
     * Defaults to expanded when never set.
     */
    var ttExpanded: Boolean
        get() = prefs.getBoolean("ttExpanded", true)
        set(v) = prefs.edit().putBoolean("ttExpanded", v).apply()

    // ── Plan vožnje: zadnji sačuvani spisak, po ključu ─────────────────────────
    fun cachedTimetable(key: String): Pair<Long, List<Departure>>? {
        // A missing key returns null.
        val raw = cache.getString(key, null) ?: return null
        // Any parse failure also returns null, so a corrupt entry looks the same as no cache.
        return runCatching {
            val o = JSONObject(raw)
            val arr = o.getJSONArray("rows")
            val rows = (0 until arr.length()).map { i ->
                val r = arr.getJSONObject(i)
                Departure(r.getInt("n"), r.getInt("m"), r.getString("o"), r.getString("d"))
            }
            // "at" is the epoch-millis save time written by saveTimetable.
            Pair(o.getLong("at"), rows)
        }.getOrNull()
    }

    fun saveTimetable(key: String, rows: List<Departure>) {
        val arr = JSONArray()
        rows.forEach { arr.put(JSONObject().put("n", it.train).put("m", it.minutes).put("o", it.origin).put("d", it.dest)) }
        val ed = cache.edit()
        // Briše zapise čiji je datum (iza zadnjeg '|') stariji od današnjeg.
        val today = LocalDate.now(MorningRefresh.zone).toString()
        // Plain string comparison works because ISO yyyy-MM-dd text sorts in calendar order.
        // Removals and the new entry go through one editor, so a single apply() commits them
        // together.
        cache.all.keys.filter { it.substringAfterLast('|') < today }.forEach { ed.remove(it) }
        ed.putString(key, JSONObject().put("at", System.currentTimeMillis()).put("rows", arr).toString()).apply()
    }

    // Već poslata obavještenja: ključ → vrijeme.
    var sent: Map<String, Long>
        get() {
            // A missing key gives an empty map.
            val o = JSONObject(prefs.getString("sent", "{}") ?: "{}")
            return o.keys().asSequence().associateWith { o.getLong(it) }
        }
        set(value) {
            val o = JSONObject()
            value.forEach { (k, v) -> o.put(k, v) }
            // The whole map replaces the stored object, so entries left out of value are
            // forgotten.
            prefs.edit().putString("sent", o.toString()).apply()
        }
}
