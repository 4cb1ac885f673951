/*
 * Immutable value pairing a train number and minutes with origin and destination.
 */
package rs.mivivo.obavestenja

data class Departure(val train: Int, val minutes: Int, val origin: String, val dest: String)
