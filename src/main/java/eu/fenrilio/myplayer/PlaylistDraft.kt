package eu.fenrilio.myplayer

/**
 * Everything needed to create or edit a source. A single shape covers both
 * providers so callers deal with one type, not two.
 */
data class PlaylistDraft(
    val type: String,            // "xtream" for Xtream sources
    val name: String,
    val url: String? = null,     // M3U
    val epgUrl: String? = null,
    val host: String? = null,    // Xtream
    val username: String? = null,
    val password: String? = null,
    val locked: Boolean = false,
) {
    /**
     * Same exact test as Playlist.isXtream; keep them identical so a draft and Playlist of one
     * type agree.
     */
    val isXtream: Boolean get() = type == "xtream"
}
