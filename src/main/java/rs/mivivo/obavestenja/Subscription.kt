/*
 * Describes one notification subscription: station, direction, a minute-of-day window and
 * weekdays.
 */
package rs.mivivo.obavestenja

import java.time.DayOfWeek

// Jedno obavještenje: stanica, smjer, vremenski prozor i dani u sedmici.
data class Subscription(
    val id: String,
    val station: Station,
    val direction: Direction,
    // Prozor u minutima od ponoći.
    val startMin: Int,
    val endMin: Int,
    // java.time.DayOfWeek.getValue(): pon=1 … ned=7
    val days: Set<Int>,
    val everyDay: Boolean,
    val enabled: Boolean,
) {
    /**
     * everyDay overrides days. For example, days={1,5} with everyDay false matches only Monday and
     * Friday.
     */
    fun dayMatches(d: DayOfWeek) = everyDay || d.value in days
}
