/*
 * Builds a series' details and season-grouped episode lists from the playlist's get_series_info
 * response. It checks seriesInfoCache first, then asks cachedJson, which runs the fetch only on a
 * miss. It returns null when the playlist is unknown or no JSON comes back. Episodes are sorted by
 * number within each season, and the result is stored in seriesInfoCache under the series key.
 */
package eu.fenrilio.myplayer

import org.json.JSONArray
import org.json.JSONObject

internal fun loadSeriesInfo(s: Series): SeriesInfo? {
    CatalogRepository.seriesInfoCache[s.key]?.let { return it }
    val p = CatalogRepository.playlistById[s.playlistId] ?: return null
    val obj = CatalogRepository.cachedJson("series_${s.playlistId}_${s.id}") {
        PlaylistLoader.fetch(CatalogRepository.api(p, "get_series_info", "&series_id=${s.id}"), 10000, 30000)
    } ?: return null
    val info = CatalogRepository.parseInfo(obj.optJSONObject("info") ?: JSONObject())
    val episodes = linkedMapOf<Int, MutableList<Episode>>()
    fun addEpisode(o: JSONObject, seasonHint: Int) {
        // The id may arrive as a string or a number, and the string form is tried first. An id of
        // 0 is treated as unusable, so that entry is dropped.
        val id = o.optString("id").toLongOrNull() ?: o.optLong("id")
        if (id == 0L) return
        val ei = o.optJSONObject("info")
        // A missing or non-positive season field falls back to the container's season: an episode
        // with season 0 listed under key "2" goes into season 2.
        val season = o.optInt("season", seasonHint).takeIf { it > 0 } ?: seasonHint
        val num = o.optInt("episode_num", 0)
        val title = CatalogRepository.cleanEpisodeTitle(o.optString("title"), s.name, o.optInt("episode_num", 0))
        val ext = o.optString("container_extension").ifBlank { "mp4" }
        val duration = ei?.optString("duration_secs")?.toIntOrNull() ?: 0
        val plot = ei?.optString("plot")?.takeIf { it.isNotBlank() }
        val img = ei?.optString("movie_image")?.takeIf { it.isNotBlank() }
        episodes.getOrPut(season) { mutableListOf() }.add(Episode(id, season, num, title, ext, duration, plot, img))
    }
    // Episodes come either keyed by season number or as an array of seasons in order
    when (val eps = obj.opt("episodes")) {
        is JSONObject -> for (k in eps.keys()) {
            val arr = eps.optJSONArray(k) ?: continue
            val sn = k.toIntOrNull() ?: 0
            for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; addEpisode(o, sn) }
        }
        is JSONArray -> for (i in 0 until eps.length()) {
            val arr = eps.optJSONArray(i) ?: continue
            for (j in 0 until arr.length()) {
                val o = arr.optJSONObject(j) ?: continue
                // Array position gives the season, so the first inner array becomes season 1.
                addEpisode(o, i + 1)
            }
        }
    }
    for (k in episodes.keys) episodes[k]?.sortBy { it.num }
    // The season list is sorted ascending, while the map itself keeps first-seen order.
    val si = SeriesInfo(info, episodes.keys.sorted(), episodes)
    CatalogRepository.seriesInfoCache[s.key] = si
    return si
}
