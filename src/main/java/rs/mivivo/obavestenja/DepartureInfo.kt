/*
 * Holds a departure's status plus optional notice text, which may be null.
 */
package rs.mivivo.obavestenja

data class DepartureInfo(val status: DepartureStatus, val noticeText: String?)
