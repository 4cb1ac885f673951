/*
 * Runs one background notice check: today's notices are fetched and parsed once, matched against
 * the stored subscriptions, and each alert not yet in the sent map is posted and recorded. The
 * sent map, the notices, a status text and the check time are then written back to Store.
 * todaysLineNotices reparses a notice list for display, keeping only today's notices, newest
 * first.
 */
package rs.mivivo.obavestenja

import android.content.Context

import java.time.LocalDate
import java.time.LocalDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The background sweep: fetch today's BG:VOZ notices, parse every notice once,
 * and notify only about alerts for this user's subscriptions.
 */
object Checker {
    /** Seen-key entries older than this are pruned. */
    private const val RETENTION_MS = 4L * 24 * 3_600_000L

    /**
     * Any exception in the sweep becomes a status message instead of propagating, so callers see
     * normal completion.
     */
    suspend fun run(context: Context) = withContext(Dispatchers.IO) {
        val store = Store(context)
        try {
            val notices = NoticeParser.parseApi(
                Http.get(NoticeParser.apiUrl(LocalDate.now()), "application/json")
            )
            // Parse each notice exactly once.
            val parsed = notices.map(NoticeParser::parseNotice)
            val alerts = Matcher.alerts(parsed, store.subscriptions, LocalDateTime.now())
            val sent = store.sent.toMutableMap()
            val now = System.currentTimeMillis()
            var posted = 0
            for (alert in alerts) {
                // Keys already in the sent map are skipped, so rerunning on the same notices posts
                // nothing new.
                if (sent.containsKey(alert.key)) continue
                Notifier.show(context, alert)
                sent[alert.key] = now
                posted++
            }
            // Pruning runs after posting, so a key older than four days (345,600,000 ms) is
            // dropped and could notify again if still matched.
            sent.entries.removeAll { now - it.value > RETENTION_MS }
            store.sent = sent
            store.notices = notices
            // An empty notice list takes precedence over the posted count when choosing the
            // status.
            store.lastStatus = when {
                notices.isEmpty() -> "Od juče nema obaveštenja BG:VOZ."
                posted > 0 -> "Poslato novih notifikacija: $posted."
                else -> "Nema novih otkazivanja za vaše stanice."
            }
        } catch (e: Exception) {
            store.lastStatus = "Greška pri proveri: ${e.message ?: e.javaClass.simpleName}"
        }
        // This is outside the try, so the check time is recorded on failure too.
        store.lastCheck = System.currentTimeMillis()
    }

    /**
     * Today's line notices, newest first: notices with events dated today (or
     * published today), and generic line notices published today.
     */
    fun todaysLineNotices(notices: List<Notice>, today: LocalDate): List<ParsedNotice> =
        notices.map(NoticeParser::parseNotice)
            .filter { n ->
                if (n.events.isNotEmpty()) n.notice.date == today || n.events.any { it.date == today }
                else n.lineGeneric && n.notice.date == today
            }
            .sortedWith(compareByDescending<ParsedNotice> { it.notice.date }
                .thenByDescending { it.notice.time })
}
