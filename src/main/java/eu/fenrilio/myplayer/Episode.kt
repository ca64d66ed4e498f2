package eu.fenrilio.myplayer

/** Un épisode de série (get_series_info) ; `ext` = extension du conteneur. */
data class Episode(
    val id: Long,
    val season: Int,
    val num: Int,
    val title: String,
    val ext: String,
    val durationSecs: Int,
    val plot: String?,
    val icon: String?,
) {
    /** Clé de reprise : "e:3:40101" (playlist 3, épisode 40101), comme "m:…" pour les films. */
    fun key(playlistId: Long) = "e:$playlistId:$id"
}
