package eu.fenrilio.myplayer

/** Résultat d'une playlist après chargement. */
data class PlaylistReport(
    val playlistId: Long,
    val name: String,
    val ok: Boolean,
    val channelCount: Int,
    val error: String?,
    /** true si les chaînes précédentes ont été conservées. */
    val kept: Boolean = false,
)
