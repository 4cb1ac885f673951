/*
 * Turns parsed notices into alerts by testing each train event against every enabled subscription,
 * then adding line-wide notices that name a subscribed station. Alerts go into an
 * insertion-ordered map keyed by strings, so the first match for a key wins and output order
 * follows the input notices. trainAlert builds the title and body per effect, using hhmm to format
 * minutes.
 */
package rs.mivivo.obavestenja

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Presek objava i pretplata → dedupe po (datum,broj voza,stanica,efekat) →
 * klasifikacija.
 */
object Matcher {
    /**
     * Day and month only, e.g. 05.03.; the year is left out.
     */
    private val DATE_FMT = DateTimeFormatter.ofPattern("dd.MM.")

    fun alerts(parsed: List<ParsedNotice>, subs: List<Subscription>, now: LocalDateTime): List<Alert> {
        val active = subs.filter { it.enabled }
        val out = LinkedHashMap<String, Alert>()
        val today = now.toLocalDate()

        for (p in parsed) {
            for (ev in p.events) {
                for (sub in active) {
                    if (sub.direction != ev.direction) continue
                    if (sub.station !in ev.route) continue
                    // A partial event concerns only subscribers whose station is among the skipped
                    // ones; full and generic events match any station on the route.
                    if (ev.effect == Effect.PARTIAL && sub.station !in ev.skipped) continue
                    if (!sub.dayMatches(ev.date.dayOfWeek)) continue

                    val at = ev.timeAt(sub.station)
                    // When the station time is unknown, the window and passed-train checks are
                    // skipped and only events dated before today are dropped.
                    if (at != null) {
                        // The window is inclusive at both ends; e.g. at = 450 (07:30) passes
                        // 420..480.
                        if (at !in sub.startMin..sub.endMin) continue
                        // vožnja je već prošla
                        val eventDt = ev.date.atStartOfDay().plusMinutes(at.toLong())
                        // One minute of grace: a 07:30 train still alerts at 07:30:59 but is
                        // skipped at 07:31:01.
                        if (eventDt.isBefore(now.minusMinutes(1))) continue
                    } else if (ev.date.isBefore(today)) {
                        continue
                    }

                    // Several notices or events for the same date, train, station and effect give
                    // one alert; a different effect gives a separate one.
                    val key = "${ev.date}|${ev.train}|${sub.station}|${ev.effect}"
                    if (out.containsKey(key)) continue
                    out[key] = trainAlert(key, ev, sub, at, today == ev.date, p.notice.id)
                }
            }
            // Opšte obaveštenje linije koje pominje stanicu iz pretplate.
            // Deduplikuje se po tekstu objave i stanici.
            if (p.lineGeneric && !p.notice.date.isBefore(today.minusDays(1))) {
                // Only notices dated yesterday or later reach this loop.
                for (sub in active) {
                    if (sub.station !in p.mentionedStations) continue
                    // Generic notices are checked against today's weekday, not the notice date.
                    if (!sub.dayMatches(today.dayOfWeek)) continue
                    // The g| prefix keeps these keys apart from train keys, which begin with a
                    // date.
                    val key = "g|${p.notice.text.hashCode()}|${sub.station}"
                    if (out.containsKey(key)) continue
                    out[key] = Alert(
                        key,
                        "BG:VOZ obaveštenje • ${sub.station.label}",
                        p.notice.text,
                        p.notice.id
                    )
                }
            }
        }
        return out.values.toList()
    }

    private fun trainAlert(
        key: String, ev: TrainEvent, sub: Subscription, at: Int?, isToday: Boolean, noticeId: String
    ): Alert {
        val st = sub.station.label
        // Events not on today get a date suffix such as " (05.03.)".
        val suffix = if (isToday) "" else " (${ev.date.format(DATE_FMT)})"
        // The departure time after the origin appears only when depMin is known.
        val run = "Voz ${ev.train} (${ev.origin.label}${ev.depMin?.let { " ${hhmm(it)}" } ?: ""}" +
            " → ${ev.dest.label})$suffix"
        val atTxt = at?.let { " oko ${hhmm(it)}" } ?: ""
        return when (ev.effect) {
            Effect.FULL -> Alert(
                key,
                "Otkazan voz • $st, ${sub.direction.label}",
                "$run neće saobraćati. Na stanici $st je trebalo da bude$atTxt.",
                noticeId
            )
            Effect.PARTIAL -> Alert(
                key,
                "Voz neće proći kroz $st • ${sub.direction.label}",
                "$run ne saobraća na delu relacije i neće stati na stanici $st$atTxt.\n\n${ev.sentence}",
                noticeId
            )
            Effect.GENERIC -> Alert(
                key,
                "Izmena saobraćaja • $st, ${sub.direction.label}",
                "${ev.sentence}\n\n(Voz ${ev.train}$suffix, na stanici $st$atTxt.)",
                noticeId
            )
        }
    }
}
