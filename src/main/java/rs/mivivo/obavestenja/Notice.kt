/*
 * Holds one published notice: identifier, date, time text and body.
 */
package rs.mivivo.obavestenja

import java.time.LocalDate

data class Notice(
    val id: String,
    val date: LocalDate,
    val time: String,
    val text: String
)
