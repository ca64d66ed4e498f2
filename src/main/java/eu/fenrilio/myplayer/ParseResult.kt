package eu.fenrilio.myplayer

/** What a playlist parse yields: channels, the guide URLs the playlist pointed at, and per-playlist results. */
data class ParseResult(
    val channels: List<Channel>,
    val epgUrls: List<String>,
    val results: List<PlaylistResult> = emptyList(),
)
