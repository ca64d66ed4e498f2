package eu.fenrilio.myplayer

/** One VOD title. `playlistId`+`id` keep it unique across playlists; `ext` is the container extension. */
data class Movie(
    val playlistId: Long,
    val id: Long,
    val name: String,
    val icon: String?,
    val categoryId: String,
    val rating: Float,
    val added: Long,
    val ext: String,
    val adult: Boolean,
) {
    /**
     * Playlist 3, id 42 gives "m:3:42", so equal ids from different playlists never collide.
     */
    val key get() = "m:$playlistId:$id"

    /** Release year, when the title carries one as `Name (2024)`. */
    val year: String? get() = YEAR.find(name)?.groupValues?.get(1)

    companion object {
        // The first four-digit group in parentheses wins: "Heat (1995)" yields "1995"; a bare 1995
        // gives null.
        val YEAR = Regex("""\((\d{4})\)""")
    }
}
