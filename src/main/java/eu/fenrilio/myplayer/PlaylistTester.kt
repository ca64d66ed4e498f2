/*
 * Checks whether a playlist source responds, without loading its channels, and returns an ok flag
 * with a short message instead of throwing. `test` runs on the IO dispatcher and sends Xtream
 * drafts and M3U drafts to separate checks. Any exception from either check is turned into a
 * failed result through `PlaylistLoader.describe`. That includes the HTML-page exception the
 * Xtream check throws on purpose. Both checks open their connections through `PlaylistLoader.open`
 * and close each response they get.
 */
package eu.fenrilio.myplayer

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Response

import org.json.JSONObject

/**
 * Teste une source de playlist. M3U : requête HEAD (repli GET). Xtream :
 * appel `player_api.php` sans charger les chaînes, et vérification que l'auth est
 * accordée. Distingue "serveur injoignable" de "identifiants rejetés".
 */
object PlaylistTester {

    class TestResult(val ok: Boolean, val message: String)

    suspend fun test(d: PlaylistDraft): TestResult = withContext(Dispatchers.IO) {
        try {
            if (d.isXtream) testXtream(d) else testM3u(d.url.orEmpty())
        } catch (e: Exception) {
            TestResult(false, PlaylistLoader.describe(e))
        }
    }

    private fun testM3u(url: String): TestResult {
        if (!(url.startsWith("http://") || url.startsWith("https://")))
            return TestResult(false, "URL invalide (http/https)")
        // HEAD comes first because it avoids downloading the playlist body.
        var code = open(url, "HEAD").codeAndClose()
        // Some servers refuse HEAD, so any code of 400 or more is retried with GET, and only the
        // GET code decides. Example: HEAD gives 405 and GET gives 200, so the result is ok with
        // "HTTP 200".
        if (code >= 400) code = open(url, "GET").codeAndClose()   // repli en GET
        return if (code < 400) TestResult(true, "HTTP $code") else TestResult(false, "HTTP $code")
    }

    private fun testXtream(d: PlaylistDraft): TestResult {
        val host = d.host.orEmpty().trimEnd('/')
        if (!(host.startsWith("http://") || host.startsWith("https://")))
            return TestResult(false, "Adresse serveur invalide (http/https)")
        // A null username or password is encoded as an empty parameter rather than failing.
        val url = "$host/player_api.php?username=${enc(d.username)}&password=${enc(d.password)}"
        open(url, "GET").use { resp ->
            val code = resp.code
            if (code >= 400) return TestResult(false, "HTTP $code")
            val text = resp.body?.string().orEmpty()
            // Throwing here lets `test` report an HTML page through the common exception
            // description.
            if (PlaylistLoader.looksLikeHtml(text)) throw HtmlResponseException(code)
            // A missing `auth` defaults to 1, and a body that is not JSON gives null. Only an
            // explicit `auth` of 0 counts as rejected credentials, so a 200 response with an
            // unreadable body still passes.
            val auth = try { JSONObject(text).optJSONObject("user_info")?.optInt("auth", 1) }
                catch (_: Exception) { null }
            return if (auth == 0) TestResult(false, "Identifiants refusés par le serveur")
            else TestResult(true, "HTTP $code")
        }
    }

    private fun open(url: String, method: String): Response = PlaylistLoader.open(url, method)
    private fun Response.codeAndClose(): Int = this.use { it.code }
    private fun enc(s: String?) = URLEncoder.encode(s ?: "", "UTF-8")
}
