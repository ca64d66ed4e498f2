/*
 * Holds a series' top-level metadata, with a composite key and a derived year.
 */
package eu.fenrilio.myplayer

/** Serie (nivel superior, sin episodios). */
data class Series(
    val playlistId: Long,
    val id: Long,
    val name: String,
    val cover: String?,
    val categoryId: String,
    val rating: Float,
    val lastModified: Long,
    val plot: String?,
    val genre: String?,
    val releaseDate: String?,
    val backdrop: String?,
    val cast: String?
) {
    val key get() = "s:$playlistId:$id"
    /**
     * "2019-05-01" gives "2019", while a shorter releaseDate falls back to group 1 of Movie.YEAR
     * in the name.
     */
    val year get() = releaseDate?.take(4)?.takeIf { it.length == 4 } ?: Movie.YEAR.find(name)?.groupValues?.get(1)
}
