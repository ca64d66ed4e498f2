package eu.fenrilio.myplayer

data class Channel(
    val name: String,
    val url: String,
    val group: String,
    val logo: String?,
    val tvgId: String?,
    val number: Int,
    val archiveDays: Int = 0,   // jours de replay TV (timeshift), 0 = aucun
) {
    /**
     * Favorites and the current-row highlight are keyed by stream URL, not by number.
     */
    val key: String get() = url
}
