package eu.fenrilio.myplayer

/** A saved playlist source. */
data class Playlist(
    val id: Long,
    val name: String,
    /** "xtream" for Xtream sources; decides which fields below are meaningful. */
    val type: String,
    // M3U
    val url: String?,
    // Xtream
    val host: String?,
    val username: String?,
    val password: String?,
    val epgUrl: String?,
    val position: Int = 0,
    val locked: Boolean = false,
) {
    /**
     * Exact, case-sensitive match: any other type, including "XTREAM" or blank, is treated as M3U,
     * so source shows url.
     */
    val isXtream: Boolean get() = type == "xtream"
    /** Human-readable origin of the source. */
    val source: String get() = if (isXtream) "${host ?: ""} · ${username ?: ""}" else (url ?: "")
}
