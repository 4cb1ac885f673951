package rs.mivivo.obavestenja

/** A notice together with the train events parsed from it and the stations it mentions. */
data class ParsedNotice(
    val notice: Notice,
    val events: List<TrainEvent>,
    val lineGeneric: Boolean,
    val mentionedStations: Set<Station>,
)
