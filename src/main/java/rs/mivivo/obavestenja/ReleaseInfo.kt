package rs.mivivo.obavestenja

/** A release: its version code, name, url and list of changes. */
data class ReleaseInfo(
    val code: Int,
    val name: String,
    val url: String,
    val changes: List<String>,
)
