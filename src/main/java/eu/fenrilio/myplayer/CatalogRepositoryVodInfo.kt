/*
 * Returns a movie's parsed info by checking vodInfoCache, then cachedJson, which fetches
 * get_vod_info only on a miss. It returns null for an unknown playlist or a missing response, and
 * caches whatever it parses.
 */
package eu.fenrilio.myplayer

import org.json.JSONObject

internal fun loadVodInfo(m: Movie): VodInfo? {
    CatalogRepository.vodInfoCache[m.key]?.let { return it }
    val p = CatalogRepository.playlistById[m.playlistId] ?: return null
    val obj = CatalogRepository.cachedJson("vod_${m.playlistId}_${m.id}") {
        PlaylistLoader.fetch(CatalogRepository.api(p, "get_vod_info", "&vod_id=${m.id}"), 10000, 30000)
    } ?: return null
    val info = CatalogRepository.parseInfo(obj.optJSONObject("info") ?: JSONObject())
    CatalogRepository.vodInfoCache[m.key] = info
    return info
}
