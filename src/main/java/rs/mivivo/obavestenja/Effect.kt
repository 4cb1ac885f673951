/*
 * Classifies an event's scope; Matcher filters PARTIAL differently and words alerts per kind.
 */
package rs.mivivo.obavestenja

enum class Effect { FULL, PARTIAL, GENERIC }
