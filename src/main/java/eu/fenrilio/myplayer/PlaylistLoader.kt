/*
 * Builds channel lists from two kinds of playlist: an Xtream server queried through its
 * player_api.php JSON, or M3U text downloaded from a URL. load runs loadOne for each playlist on
 * the IO dispatcher. loadOne turns any failure into a PlaylistResult carrying a French reason from
 * describe, then load merges the channels and EPG URLs. Every download goes through fetch, which
 * uses open to follow redirects by hand. fetch stores the status in lastCode, a single field
 * shared by all calls, so it holds the code of whichever request finished last.
 */
package eu.fenrilio.myplayer

import android.net.Uri
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PlaylistLoader {

    /** Résout chaque playlist isolément : une panne ne bloque pas les autres. */
    suspend fun load(playlists: List<Playlist>): ParseResult = withContext(Dispatchers.IO) {
        // Playlists are loaded one after another in list order, and loadOne catches any Exception,
        // so a broken playlist only yields an error entry.
        val results = playlists.map { loadOne(it) }
        val merged = mutableListOf<Channel>()
        val epg = LinkedHashSet<String>()
        for (r in results) {
            for (c in r.channels) {
                // Renumérote globalement (l'ordre des batches + intra-batch).
                merged += c.copy(number = merged.size + 1)
            }
            // LinkedHashSet keeps first-seen order and drops a guide URL that several playlists
            // share.
            epg.addAll(r.epgUrls)
        }
        ParseResult(merged, epg.toList(), results)
    }

    fun loadOne(p: Playlist): PlaylistResult {
        return try {
            val batchChannels: List<Channel>
            val epg = LinkedHashSet<String>()
            // The playlist's own EPG URL goes first, ahead of the server guide or the M3U header
            // URLs.
            p.epgUrl?.let { epg.add(it) }
            if (p.type == "xtream") {
                // Checked here so the reason names the missing address, since loadXtream would
                // otherwise return an empty list and the batch would only be reported as empty.
                val host = p.host?.trimEnd('/') ?: throw IllegalArgumentException("Adresse du serveur manquante")
                batchChannels = loadXtream(p)
                epg.add("$host/xmltv.php?username=${enc(p.username)}&password=${enc(p.password)}")
            } else {
                val url = p.url ?: throw IllegalArgumentException("Adresse de la playlist manquante")
                val body = fetch(url)
                // Without this, a web page served with a status below 400 would be parsed as M3U,
                // and each of its non-# lines would become a channel.
                if (looksLikeHtml(body)) throw HtmlResponseException(lastCode)
                val parsed = parseM3u(body)
                batchChannels = parsed.channels
                epg.addAll(parsed.epgUrls)
            }
            // An empty batch keeps its EPG URLs but is still reported with a reason.
            if (batchChannels.isEmpty()) {
                PlaylistResult(p, emptyList(), epg.toList(), "Playlist vide (aucune chaîne)")
            } else {
                PlaylistResult(p, batchChannels, epg.toList(), null)
            }
        } catch (e: Exception) {
            // Nothing from a failed batch is kept, not even the EPG URLs gathered before the
            // failure.
            PlaylistResult(p, emptyList(), emptyList(), describe(e))
        }
    }

    /** Motif lisible d'un échec, en français, sans jamais faire planter l'IHM. */
    fun describe(e: Throwable): String = when (e) {
        is UnknownHostException -> "Nom de serveur introuvable (DNS)"
        is RedirectedException ->
            "Adresse détournée : le serveur renvoie vers ${e.toHost} " +
                "(blocage DNS du fournisseur d’accès)"
        is HtmlResponseException -> "Le serveur renvoie une page web au lieu des données (HTTP ${e.code})"
        is HttpException -> "Le serveur a répondu HTTP ${e.code}"
        is SocketTimeoutException -> "Serveur injoignable (délai dépassé)"
        is ConnectException, is NoRouteToHostException -> "Serveur injoignable"
        is SSLException -> "Connexion sécurisée refusée (certificat)"
        is JSONException -> "Réponse inattendue du serveur"
        is SocketException -> "Connexion interrompue"
        is IllegalArgumentException -> e.message ?: "Adresse invalide"
        is IOException -> e.message?.takeIf { it.isNotBlank() } ?: "Erreur réseau"
        else -> e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
    }

    /**
     * Works as a small state machine: an #EXTINF line fills the pending fields, and the next
     * non-comment line consumes them as a stream URL. numberOffset shifts the numbering.
     */
    fun parseM3u(text: String, numberOffset: Int = 0): ParseResult {
        val channels = mutableListOf<Channel>()
        val epg = mutableListOf<String>()
        var pendingName = ""
        var pendingGroup = ""
        var pendingLogo: String? = null
        var pendingId: String? = null

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTM3U") -> {
                    (attr(line, "url-tvg") ?: attr(line, "x-tvg-url"))?.split(',')?.forEach {
                        val url = it.trim()
                        if (url.startsWith("http")) epg.add(url)
                    }
                }
                line.startsWith("#EXTINF") -> {
                    // The title follows the first comma outside the quoted attributes, and keeps its
                    // own commas.
                    pendingName = line.substringAfter(Regex("""^[^,"]*(?:"[^"]*"[^,"]*)*,""").find(line)?.value ?: ",").trim()
                    pendingGroup = attr(line, "group-title") ?: ""
                    pendingLogo = attr(line, "tvg-logo")
                    pendingId = attr(line, "tvg-id")
                    // This falls back to tvg-name only when nothing follows the comma.
                    if (pendingName.isBlank()) pendingName = attr(line, "tvg-name") ?: ""
                }
                // Other # directives are ignored, and a URL with no preceding #EXTINF is named
                // after itself.
                line.isNotEmpty() && !line.startsWith("#") -> {
                    channels += Channel(
                        name = pendingName.ifBlank { line },
                        url = line,
                        group = pendingGroup.ifBlank { "Sans groupe" },
                        logo = pendingLogo,
                        tvgId = pendingId,
                        number = numberOffset + channels.size + 1,
                    )
                    // This reset stops attributes from carrying over to a later URL that has no
                    // #EXTINF of its own.
                    pendingName = ""; pendingGroup = ""; pendingLogo = null; pendingId = null
                }
            }
        }
        return ParseResult(channels, epg)
    }

    private fun attr(line: String, key: String): String? {
        // key goes into the regex unescaped; the keys passed here are letters and hyphens only.
        // The first case-insensitive match wins, and a blank value gives null.
        val m = Regex("""$key="([^"]*)"""", RegexOption.IGNORE_CASE).find(line) ?: return null
        return m.groupValues[1].trim().ifBlank { null }
    }

    private fun loadXtream(p: Playlist): List<Channel> {
        val host = p.host?.trimEnd('/') ?: return emptyList()
        val u = enc(p.username); val pw = enc(p.password)
        // Categories are optional: a non-JSON reply leaves every channel in "Sans groupe", but
        // HTTP and network errors still propagate.
        val groups: Map<String, String> = try {
            val cats = JSONArray(fetch("$host/player_api.php?username=$u&password=$pw&action=get_live_categories"))
            (0 until cats.length()).associate {
                cats.getJSONObject(it).optString("category_id") to cats.getJSONObject(it).optString("category_name")
            }
        } catch (e: JSONException) { emptyMap() }

        // Here a non-JSON reply fails the whole playlist, which describe reports as "Réponse
        // inattendue du serveur".
        val body = fetch("$host/player_api.php?username=$u&password=$pw&action=get_live_streams")
        if (looksLikeHtml(body)) throw HtmlResponseException(lastCode)
        val arr = JSONArray(body)
        val out = ArrayList<Channel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optString("stream_id")
            // Entries without stream_id are skipped, and numbering uses out.size, so it stays
            // gapless.
            if (id.isBlank()) continue
            out += Channel(
                name = o.optString("name", "Chaîne $id"),
                url = "$host/live/${Uri.encode(p.username)}/${Uri.encode(p.password)}/$id.ts",
                group = groups[o.optString("category_id")].orEmpty().ifBlank { "Sans groupe" },
                logo = o.optString("stream_icon").ifBlank { null },
                tvgId = o.optString("epg_channel_id").ifBlank { null },
                number = out.size + 1,
                archiveDays = if (o.optString("tv_archive") == "1")
                    (o.optString("tv_archive_duration").toIntOrNull() ?: 0).coerceIn(0, 30)
                else 0,
            )
        }
        return out
    }

    /**
     * A null credential is sent as an empty value.
     */
    private fun enc(s: String?): String = URLEncoder.encode(s.orEmpty(), "UTF-8")

    /** Vrai si la réponse est une page web (HTML) et non des données. */
    fun looksLikeHtml(body: String): Boolean {
        // Only the first 64 characters after leading whitespace are examined, in lowercase, so
        // "<!DOCTYPE html>" matches.
        val head = body.trimStart().take(64).lowercase()
        return head.startsWith("<!doctype") || head.startsWith("<html") ||
               head.startsWith("<head") || head.startsWith("<body")
    }

    /** Code HTTP de la dernière requête, pour le message d'erreur. */
    @Volatile private var lastCode = 0

    /**
     * Redirects are resolved by open, so any status of 400 or above throws. A missing body becomes
     * "", and use closes the response.
     */
    fun fetch(url: String, connectMs: Int = 15000, readMs: Int = 60000): String =
        open(url, "GET", connectMs, readMs).use { r ->
            lastCode = r.code
            if (r.code >= 400) throw HttpException(r.code)
            r.body?.string().orEmpty()
        }

    /**
     * Ouvre une requête HTTP, les redirections gérées à la main (6 au plus) afin de
     * garder en vue l'hôte final : une redirection vers un autre hôte lève
     * RedirectedException. L'appelant ferme la réponse.
     */
    fun open(url: String, method: String, connectMs: Int = 10000, readMs: Int = 15000): Response {
        // A malformed url throws MalformedURLException, an IOException, so describe shows its
        // message or "Erreur réseau".
        val origin = URL(url)
        var current = origin
        // Automatic redirects are off on this derived client so every 3xx comes back to the loop
        // below.
        val client = Net.client(connectMs.toLong(), readMs.toLong()).newBuilder()
            .followRedirects(false).followSslRedirects(false).build()
        // At most six requests are made, and if all of them redirect, HttpException(310) is
        // thrown.
        repeat(6) {
            val resp = client.newCall(
                Request.Builder().url(current).method(method, null)
                    .header("User-Agent", "MyPlayer/${BuildConfig.VERSION_NAME}").build()
            ).execute()
            // Any non-3xx response is returned still open.
            if (resp.code !in 300..399) return resp
            val loc = resp.header("Location")
            resp.close()
            // resp.code stays readable after close.
            if (loc.isNullOrBlank()) throw HttpException(resp.code)
            val next = URL(current, loc)
            if (!next.host.equals(origin.host, ignoreCase = true)) {
                throw RedirectedException(origin.host, next.host)
            }
            current = next
        }
        throw HttpException(310) // trop de redirections
    }

    /** Solde d'un compte Xtream : statut, date d'expiration, connexions. */
    data class XtreamAccount(
        val status: String, val expiresAt: Long,
        val activeConnections: Int, val maxConnections: Int,
    )

    /**
     * Returns null when there is no host or no user_info. HTTP errors and HTML replies throw, and
     * the timeouts are shorter than fetch's defaults.
     */
    fun xtreamAccount(p: Playlist): XtreamAccount? {
        val host = p.host?.trimEnd('/') ?: return null
        val body = fetch("$host/player_api.php?username=${enc(p.username)}&password=${enc(p.password)}", 10000, 20000)
        if (looksLikeHtml(body)) throw HtmlResponseException(lastCode)
        val info = JSONObject(body).optJSONObject("user_info") ?: return null
        /**
         * Fields are read with optString, so numbers sent as JSON numbers or strings both parse.
         * An absent or non-numeric field gives 0, and a blank status gives "?".
         */
        return XtreamAccount(
            status = info.optString("status").ifBlank { "?" },
            expiresAt = info.optString("exp_date").toLongOrNull() ?: 0L,
            activeConnections = info.optString("active_cons").toIntOrNull() ?: 0,
            maxConnections = info.optString("max_connections").toIntOrNull() ?: 0,
        )
    }

}
