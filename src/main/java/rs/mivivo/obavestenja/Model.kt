/*
 * Weekday short labels, Monday first, and minute formatting.
 */
package rs.mivivo.obavestenja

val DAY_LABELS = listOf("Pon", "Uto", "Sre", "Čet", "Pet", "Sub", "Ned")

fun hhmm(min: Int): String {
    // Wraps any count into 0..1439; e.g. -30 becomes 1410, shown as 23:30.
    val m = ((min % 1440) + 1440) % 1440
    return "%02d:%02d".format(m / 60, m % 60)
}
