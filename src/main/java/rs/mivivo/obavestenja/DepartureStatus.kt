/*
 * Enumerates four departure states: normal, cancelled, not stopping, changed.
 */
package rs.mivivo.obavestenja

enum class DepartureStatus { NORMAL, CANCELLED, NOT_STOPPING, CHANGED }
