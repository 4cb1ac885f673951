/*
 * Gives the two line directions, each with its display label.
 */
package rs.mivivo.obavestenja

enum class Direction(val label: String) {
    KA_OVCI("ka Ovči"),
    KA_BATAJNICI("ka Batajnici")
}
