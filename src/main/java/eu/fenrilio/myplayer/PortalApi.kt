/*
 * Talks to the device portal over HTTP. The MAC address plus a saved device key act as
 * credentials. Each public suspend call switches to the IO dispatcher, adds an auth query string
 * and goes through request, which throws ApiException for any status of 400 or above.
 * Device-status responses pass through parse, which caches the raw JSON in the "portal"
 * preferences so cached can rebuild a DeviceInfo offline. The base URL is re-read from those same
 * preferences on every call, so saveBaseUrl affects the next request.
 */
package eu.fenrilio.myplayer

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client du portail MyPlayer. La MAC + clé appareil font office de compte :
 *  - POST /devices/register : première inscription
 *  - GET  /devices/status   : sync (playlists, licence, PIN, branding)
 *
 * Endpoint du portail enregistrable ; absent → portail par défaut.
 */
class PortalApi(private val context: Context) {

    private val base: String get() = baseUrl(context).trimEnd('/') + "/api/v1"

    suspend fun register(mac: String): DeviceInfo = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("mac", mac)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("app_version", "0.10.1")
            .put("platform", if (isTv) "androidtv" else "android")
        // Registration sends the MAC in the JSON body instead of the auth query. The device key it
        // returns is what every later call sends.
        parse(request("POST", "$base/devices/register", body.toString()))
    }

    suspend fun status(mac: String, key: String): DeviceInfo = withContext(Dispatchers.IO) {
        // The GET carries no body, so request passes a null RequestBody to OkHttp.
        parse(request("GET", "$base/devices/status?${auth(mac, key)}", null))
    }

    /**
     * Synchronise avec le portail : inscrit si aucune clé n'est sauvegardée (sinon relit
     * l'état) et persiste la clé renvoyée. Une clé rejetée (401) entraîne une réinscription.
     */
    suspend fun sync(mac: String): DeviceInfo {
        val key = DeviceId.savedKey(context)
        // With no saved key there is nothing to authenticate with, so the device registers first.
        val info = if (key == null) {
            register(mac)
        } else {
            try {
                status(mac, key)
            } catch (e: ApiException) {
                // Only HTTP 401 triggers re-registration. Any other status, or an I/O failure,
                // propagates to the caller.
                if (e.code != 401) throw e
                register(mac) // clé rejetée → réinscription
            }
        }
        // Saves the key from whichever branch succeeded, so a re-registration replaces the
        // rejected key.
        DeviceId.saveKey(context, info.deviceKey)
        return info
    }

    /** État du dernier sync mis en cache, null si absent ou illisible. */
    fun cached(): DeviceInfo? = try {
        // Unparseable cached JSON throws here, and the catch below turns that into null.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST, null)
            ?.let { parseInfo(JSONObject(it)) }
    } catch (e: Exception) {
        null
    }

    // --- Playlists (CRUD distant) ---

    suspend fun listPlaylists(mac: String, key: String): List<Playlist> =
        withContext(Dispatchers.IO) {
            // A missing "playlists" array yields an empty list through parsePlaylists.
            parsePlaylists(
                request("GET", "$base/devices/playlists?${auth(mac, key)}", null)
                    .optJSONArray("playlists")
            )
        }

    suspend fun createPlaylist(mac: String, key: String, draft: PlaylistDraft): Playlist =
        withContext(Dispatchers.IO) {
            val j = request("POST", "$base/devices/playlists?${auth(mac, key)}", draftJson(draft).toString())
            // getJSONObject throws JSONException when the reply lacks a "playlist" object, unlike
            // the opt reads elsewhere.
            parsePlaylist(j.getJSONObject("playlist"))
        }

    suspend fun updatePlaylist(
        mac: String,
        key: String,
        id: Long,
        draft: PlaylistDraft,
        pin: String? = null
    ): Playlist = withContext(Dispatchers.IO) {
        // The PIN is added only when given. It goes in the body here, but in the query string for
        // deletePlaylist.
        val json = draftJson(draft).apply { if (pin != null) put("pin", pin) }
        val j = request("PUT", "$base/devices/playlists/$id?${auth(mac, key)}", json.toString())
        parsePlaylist(j.getJSONObject("playlist"))
    }

    suspend fun deletePlaylist(mac: String, key: String, id: Long, pin: String? = null) {
        withContext(Dispatchers.IO) {
            // For example, pin "12 34" appends "&pin=12+34" after the auth pair. With no pin, the
            // query holds only mac and key.
            val q = auth(mac, key) + (pin?.let { "&pin=${enc(it)}" } ?: "")
            // The response JSON is discarded, so failure shows up only as an ApiException.
            request("DELETE", "$base/devices/playlists/$id?$q", null)
        }
    }

    suspend fun reorderPlaylists(mac: String, key: String, ids: List<Long>): List<Playlist> =
        withContext(Dispatchers.IO) {
            // The list order is the wanted order, and the server answers with the resulting
            // playlist list.
            val body = JSONObject().put("ids", JSONArray(ids))
            parsePlaylists(
                request("POST", "$base/devices/playlists/reorder?${auth(mac, key)}", body.toString())
                    .optJSONArray("playlists")
            )
        }

    suspend fun setPin(mac: String, key: String, pin: String, oldPin: String? = null) {
        withContext(Dispatchers.IO) {
            // old_pin is left out entirely when null.
            val body = JSONObject().put("pin", pin).apply { if (oldPin != null) put("old_pin", oldPin) }
            request("POST", "$base/devices/pin?${auth(mac, key)}", body.toString())
        }
    }

    suspend fun verifyPin(mac: String, key: String, pin: String): Boolean =
        withContext(Dispatchers.IO) {
            // A missing or non-boolean "valid" field counts as false. A 4xx reply throws instead
            // of returning false.
            request("POST", "$base/devices/pin/verify?${auth(mac, key)}",
                JSONObject().put("pin", pin).toString()).optBoolean("valid", false)
        }

    /**
     * Both values are URL-encoded, so "AA:BB" is sent as "AA%3ABB".
     */
    private fun auth(mac: String, key: String) = "mac=${enc(mac)}&key=${enc(key)}"

    /**
     * Null optional fields are sent as empty strings. Xtream drafts carry host, username and
     * password without url, and other drafts carry only url.
     */
    private fun draftJson(d: PlaylistDraft): JSONObject =
        JSONObject().put("type", d.type).put("name", d.name).put("epg_url", d.epgUrl ?: "")
            .put("locked", d.locked).apply {
                if (d.isXtream) put("host", d.host ?: "").put("username", d.username ?: "")
                    .put("password", d.password ?: "")
                else put("url", d.url ?: "")
            }

    private fun parsePlaylists(arr: JSONArray?): List<Playlist> {
        val out = mutableListOf<Playlist>()
        // The !! holds because the loop runs zero times when arr is null.
        for (i in 0 until (arr?.length() ?: 0)) out.add(parsePlaylist(arr!!.getJSONObject(i)))
        return out
    }

    /**
     * Chooses the "platform" value sent at registration.
     */
    private val isTv: Boolean
        get() = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * Form-style encoding, where a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun request(method: String, url: String, body: String?): JSONObject {
        val req = Request.Builder()
            .url(url)
            .method(
                method,
                body?.toRequestBody("application/json".toMediaType())
            )
            .header("Accept", "application/json")
            .header("User-Agent", "MyPlayer/0.10.1")
            .build()
        // execute blocks the thread, which is why every caller wraps request in the IO dispatcher.
        // use closes the response afterwards.
        Net.client(10_000L, 15_000L).newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object. Errors still reach the status
            // check, and successes return {}.
            val j = try {
                JSONObject(text)
            } catch (e: Exception) {
                JSONObject()
            }
            // A 429 gets the localized message. Other statuses use the server's "error" field, or
            // fall back to a text such as "HTTP 503".
            if (resp.code >= 400)
                throw ApiException(
                    resp.code,
                    if (resp.code == 429) context.getString(R.string.error_too_many_attempts)
                    else j.optString("error").ifBlank { "HTTP ${resp.code}" }
                )
            return j
        }
    }

    private fun parse(j: JSONObject): DeviceInfo {
        val info = parseInfo(j)
        // Ne met en cache que des réponses avec clé appareil.
        if (info.deviceKey.isNotBlank()) {
            // The raw JSON is stored rather than the DeviceInfo, so cached re-parses it with the
            // same defaults.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LAST, j.toString()).apply()
        }
        return info
    }

    private fun parseInfo(j: JSONObject): DeviceInfo {
        // Missing status counts as "trial" and missing max_playlists as 10. A JSON null can come
        // back from optString as the text "null", so that text is treated as absent. Support falls
        // back to the branding "support_email" key.
        val info = DeviceInfo(
            mac = j.optString("mac"),
            deviceKey = j.optString("device_key"),
            status = j.optString("status", "trial"),
            licenseType = j.optString("license_type").takeIf { it.isNotBlank() && it != "null" },
            trialEndsAt = j.optString("trial_ends_at").takeIf { it.isNotBlank() && it != "null" },
            expiresAt = j.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
            portalUrl = j.optString("portal_url"),
            appName = j.optString("app_name", "MyPlayer"),
            message = j.optString("message").takeIf { it.isNotBlank() && it != "null" },
            playlists = parsePlaylists(j.optJSONArray("playlists")),
            hasPin = j.optBoolean("has_pin", false),
            maxPlaylists = j.optInt("max_playlists", 10),
            welcome = brand(j, "welcome"),
            support = brand(j, "support") ?: brand(j, "support_email"),
            notice = brand(j, "notice")
        )
        // Le nom fourni par le branding prime sur app_name.
        return brand(j, "app_name")?.let { info.copy(appName = it) } ?: info
    }

    /**
     * Returns null when there is no "branding" object or the value is blank or "null".
     */
    private fun brand(j: JSONObject, key: String): String? =
        j.optJSONObject("branding")?.optString(key)?.takeIf { it.isNotBlank() && it != "null" }

    companion object {
        private const val PREFS = "portal"
        private const val KEY_URL = "url"
        private const val KEY_LAST = "last_info"

        /**
         * A blank stored URL counts as unset.
         */
        fun baseUrl(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null)
                ?.takeIf { it.isNotBlank() }
                ?: "https://tv.portal.example"

        fun saveBaseUrl(context: Context, url: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_URL, url.trim().trimEnd('/')).apply()
        }

        /**
         * A missing id reads as 0, a missing name as "Playlist", and a missing position as 0.
         */
        fun parsePlaylist(p: JSONObject): Playlist {
            return Playlist(
                id = p.optLong("id"),
                name = p.optString("name", "Playlist"),
                type = p.optString("type", ""),
                url = p.optString("url").takeIf { it.isNotBlank() && it != "null" },
                host = p.optString("host").takeIf { it.isNotBlank() && it != "null" },
                username = p.optString("username").takeIf { it.isNotBlank() && it != "null" },
                password = p.optString("password").takeIf { it.isNotBlank() && it != "null" },
                epgUrl = p.optString("epg_url").takeIf { it.isNotBlank() && it != "null" },
                position = p.optInt("position", 0),
                locked = p.optBoolean("locked", false)
            )
        }
    }
}
