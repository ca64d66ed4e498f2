/*
 * Checks that a playlist is reachable and returns an HTTP status code or error text: Xtream
 * playlists call player_api.php with encoded credentials, and others probe the URL.
 */
package eu.fenrilio.myplayer

import java.net.URLEncoder

internal suspend fun DiagnosticActivity.playlistProbe(p: Playlist, url: String): Any {
    return try {
        if (p.isXtream) {
            val base = p.host?.trimEnd('/')
            // Encoding stops an & or = in the credentials from splitting the query.
            val u = URLEncoder.encode(p.username ?: "", "UTF-8")
            val pw = URLEncoder.encode(p.password ?: "", "UTF-8")
            http("$base/player_api.php?username=$u&password=$pw", "GET")
        } else {
            var code = http(url, "HEAD")
            if (code >= 400) code = http(url, "GET")   // retry with GET when HEAD fails
            code
        }
    } catch (e: Exception) {
        PlaylistLoader.describe(e)
    }
}
