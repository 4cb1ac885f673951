/*
 * One train on one date from origin to dest; timeAt shifts depMin by the offset difference, so
 * depMin 600 with origin offset 0 gives 612 at a station with offset 12.
 */
package rs.mivivo.obavestenja

import java.time.LocalDate

data class TrainEvent(
    val train: Int,
    val date: LocalDate,
    val direction: Direction,
    val origin: Station,
    val dest: Station,
    val depMin: Int?,
    val effect: Effect,
    /** Stations this train skips. */
    val skipped: Set<Station>,
    /** Rendered sentence describing the event. */
    val sentence: String,
) {
    /**
     * Recomputed on every access rather than stored.
     */
    val route: List<Station> get() = route(origin, dest, direction)
    /** [depMin] shifted to the time at [s], or null when [depMin] is unknown. */
    fun timeAt(s: Station): Int? = depMin?.let { it + s.offset(direction) - origin.offset(direction) }
}
