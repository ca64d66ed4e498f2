package eu.fenrilio.myplayer

/** Résultat du téléchargement + parsing d'une playlist. */
data class PlaylistResult(
    val playlist: Playlist,
    val channels: List<Channel>,
    val epgUrls: List<String>,
    val error: String?,
) {
    /**
     * Success depends only on a null error, whatever the channel count.
     */
    val ok get() = error == null
}
