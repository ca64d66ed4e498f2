package eu.fenrilio.myplayer

/** movie info: plot and metadata */
data class VodInfo(
    val plot: String?, val genre: String?, val durationSecs: Int,
    val duration: String?, val director: String?, val cast: String?,
    val backdrop: String?, val cover: String?, val releaseDate: String?,
    val age: String?, val country: String?, val rating: Float,
)
