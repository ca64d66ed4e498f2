package eu.fenrilio.myplayer

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ChannelRepository {

    const val GROUP_ALL = "__all__"
    const val GROUP_FAV = "__fav__"
    const val GROUP_RECENT = "__recent__"

    @Volatile
    var channels: List<Channel> = emptyList()
        private set

    @Volatile
    var groups: List<String> = emptyList()
        private set

    @Volatile
    var epgUrls: List<String> = emptyList()
        private set

    /** Rapports du dernier chargement, par playlist. */
    @Volatile
    var reports: List<PlaylistReport> = emptyList()
        private set

    /** True si une playlist n'a pas pu être chargée (on garde son cache ou on la saute). */
    val partial: Boolean get() = reports.any { !it.ok }

    private const val CACHE_VERSION = 3

    private lateinit var prefs: SharedPreferences   // globales (pas de profil)
    private lateinit var userPrefs: SharedPreferences
    private lateinit var filesDir: File
    private val favorites = LinkedHashSet<String>()
    private val recents = ArrayList<String>()
    private const val MAX_RECENTS = 30

    var lastKey: String? = null
        private set

    private var byKey: Map<String, Channel> = emptyMap()

    // Cache par playlist : le cache de chaque abonnement est réutilisé
    // indépendamment ; un échec repli sur le cache de la seule playlist fautive.
    private var perPlaylist = LinkedHashMap<Long, List<Channel>>()
    private var epgPerPlaylist = HashMap<Long, List<String>>()
    @Volatile var loadedAt = 0L
        private set
    @Volatile private var memSig = ""

    // Niveau de déverrouillage. Verrouillé = on n'affiche et ne charge que les
    // playlists sans `locked`. Jamais persisté : on repart toujours verrouillé
    // au lancement.
    @Volatile var unlocked = false

    fun init(context: Context) {
        // Init runs once. bindProfile calls init only before prefs is set, and init sets prefs
        // before calling bindProfile, so the pair does not loop.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("channels", Context.MODE_PRIVATE)
        filesDir = context.applicationContext.filesDir
        bindProfile(context)
    }

    /** Lie la repository au profil courant : favoris / récents / dernière chaîne
     *  sont propres au profil. Rappelé quand le profil change. */
    fun bindProfile(context: Context) {
        if (!::prefs.isInitialized) {
            init(context)
            return
        }
        userPrefs = context.applicationContext.getSharedPreferences(
            "channels" + Profiles.suffix, Context.MODE_PRIVATE)
        favorites.clear()
        favorites.addAll(userPrefs.getStringSet("favorites", emptySet()) ?: emptySet())
        recents.clear()
        // Keys are joined with U+0001. Blank entries are dropped, so an empty stored string gives
        // no recents.
        recents.addAll((userPrefs.getString("recents", "") ?: "")
            .split('\u0001').filter { it.isNotBlank() })
        lastKey = userPrefs.getString("last", null)
    }

    /** Playlists visibles au niveau de déverrouillage courant. */
    fun effective(playlists: List<Playlist>): List<Playlist> =
        if (unlocked) playlists else playlists.filter { !it.locked }

    /** Y a-t-il des playlists verrouillées que ce niveau masque ? */
    fun hasLocked(playlists: List<Playlist>): Boolean = playlists.any { it.locked }

    /** Rapport du dernier chargement pour une playlist, ou null s'il n'a pas encore été tenté. */
    fun reportFor(playlistId: Long): PlaylistReport? = reports.firstOrNull { it.playlistId == playlistId }

    /** Signature COMPOSITE : uniquement les champs qui influent sur le contenu reçu,
     *  listés dans l'ordre de l'utilisateur (modifier l'ordre invalide le cache).
     *  L et U ont des caches séparés — basculer ne jette pas celui du niveau courant. */
    private fun signature(playlists: List<Playlist>): String =
        (if (unlocked) "U|" else "L|") + playlists.joinToString("|") {
            "${it.id}:${it.type}:${it.url ?: it.host}:${it.username}"
        }

    /** Un cache distinct par niveau (locked) : on ne mélange jamais L et U. */
    private fun cacheFile() = File(filesDir, if (unlocked) "channels_unlocked.json" else "channels.json")

    /**
     * Each lock level keeps its own signature key, matching cacheFile().
     */
    private fun sigKey() = if (unlocked) "sig_unlocked" else "sig"

    /** Charge : cache mémoire -> cache disque -> download. allowStale = accepter le cache
     *  même après expiration TTL. */
    suspend fun load(playlists: List<Playlist>, force: Boolean = false,
                     allowStale: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val list = effective(playlists)
        val sig = signature(list)
        // With no visible playlist, clear memory, the cache file and the signature of the current
        // level only.
        if (list.isEmpty()) {
            reset(sig)
            try { cacheFile().delete() } catch (_: Exception) {}
            prefs.edit().remove(sigKey()).apply()
            return@withContext false
        }
        // Memory is reused only for the same signature, with content and an unexpired TTL unless
        // allowStale is set.
        if (!force && channels.isNotEmpty() && memSig == sig && (allowStale || !isStale())) return@withContext true
        // Frais sur disque -> on l'adopte sans réseau (sauf rechargement forcé).
        if (!force && readCache(sig, allowStale)) return@withContext true
        // Mémoire pour une autre liste (switch de profil / renommage) -> repartir
        // du disque s'il correspond, même périmé, avant de rafraîchir ; sinon
        // repartir de zéro.
        if (memSig != sig) {
            // If memory holds another list, adopt this list's disk cache even when it is expired.
            // Otherwise reset, so merge never falls back on channels from a different signature.
            if (!readCache(sig, allowStale = true)) reset(sig)
        }
        val r = PlaylistLoader.load(list)
        merge(list, r.results, sig)
        channels.isNotEmpty()
    }

    /**
     * Ne re-télécharge QUE les playlists en échec (réseau revenu). Les playlists
     * déjà chargées gardent leur contenu.
     * True si la liste utile a changé (résultat ≠ cache mémoire).
     */
    suspend fun retryFailed(playlists: List<Playlist>): Boolean = withContext(Dispatchers.IO) {
        val list = effective(playlists)
        val sig = signature(list)
        // The failed set is only meaningful for the same signature. Any change in list, order or
        // lock level triggers a full forced load.
        if (memSig != sig) return@withContext load(playlists, force = true)
        // A playlist with no report yet counts as failed.
        val failed = list.filter { reportFor(it.id)?.ok != true }
        if (failed.isEmpty()) return@withContext false
        val before = channels
        val r = PlaylistLoader.load(failed)
        merge(list, r.results, sig)
        // This is a structural list comparison, not an identity check.
        channels != before
    }

    /**
     * loadedAt 0 means always stale.
     */
    fun isStale() = System.currentTimeMillis() - loadedAt >= CACHE_TTL_MS

    private fun reset(sig: String) {
        perPlaylist = LinkedHashMap()
        epgPerPlaylist = HashMap()
        reports = emptyList()
        rebuild(System.currentTimeMillis(), sig)
    }

    /** Fusionne un tour de chargement avec l'état courant (repli par playlist). */
    private fun merge(list: List<Playlist>, results: List<PlaylistResult>, sig: String) {
        val byId = results.associateBy { it.playlist.id }
        val newPer = LinkedHashMap<Long, List<Channel>>()
        val newEpg = HashMap<Long, List<String>>()
        val newReports = ArrayList<PlaylistReport>(list.size)
        for (p in list) {
            val r = byId[p.id]
            // The previous content of this playlist is the fallback when the new result failed or
            // is absent.
            val kept = perPlaylist[p.id]
            when {
                r != null && r.ok -> { // frais : remplace
                    newPer[p.id] = r.channels
                    newEpg[p.id] = r.epgUrls
                    newReports += PlaylistReport(p.id, p.name, true, r.channels.size, null)
                }
                r != null -> { // échec : repli sur le cache de CETTE playlist
                    if (kept != null) {
                        newPer[p.id] = kept
                        epgPerPlaylist[p.id]?.let { newEpg[p.id] = it }
                    }
                    // kept is true when a failed playlist still shows its cached channels. count
                    // is then the cached size.
                    newReports += PlaylistReport(p.id, p.name, false,
                        kept?.size ?: 0, r.error, kept != null)
                }
                else -> { // absente des résultats : état antérieur
                    if (kept != null) { newPer[p.id] = kept; epgPerPlaylist[p.id]?.let { newEpg[p.id] = it } }
                    val report = reportFor(p.id)
                        ?: PlaylistReport(p.id, p.name, kept != null, kept?.size ?: 0,
                            if (kept == null) "Non chargée" else null)
                    newReports += report
                }
            }
        }
        perPlaylist = newPer
        epgPerPlaylist = newEpg
        reports = newReports
        rebuild(System.currentTimeMillis(), sig)
        writeCache(sig)
    }

    private fun rebuild(at: Long, sig: String) {
        val all = ArrayList<Channel>()
        // EPG URLs are deduplicated across playlists, keeping the first occurrence order.
        val epg = LinkedHashSet<String>()
        for ((id, chans) in perPlaylist) {
            // Numbers run 1..n across all playlists in map order, which merge builds from the
            // user's list order. For example, if playlist A has 3 channels and B has 2, B's
            // channels get 4 and 5. Cached channels are read with number 0 and get their number
            // here.
            for (c in chans) all.add(c.copy(number = all.size + 1))
            epgPerPlaylist[id]?.let(epg::addAll)
        }
        channels = all
        // If two channels share a key, the later one wins the lookup.
        byKey = all.associateBy { it.key }
        // Groups keep the order of their first appearance.
        groups = all.asSequence().map { it.group }.distinct().toList()
        epgUrls = epg.toList()
        loadedAt = at
        memSig = sig
    }

    private fun readCache(sig: String, allowStale: Boolean): Boolean {
        val f = cacheFile()
        // The stored signature must match, including the L/U prefix. A corrupt or unparsable file
        // falls into the catch and returns false.
        if (!f.exists() || prefs.getString(sigKey(), "") != sig) return false
        return try {
            val j = JSONObject(f.readText())
            // A file written under another CACHE_VERSION is treated as a miss.
            if (j.optInt("v", 1) != CACHE_VERSION) return false
            val at = j.optLong("at")
            // CACHE_TTL_MS is 12 h, or 43,200,000 ms, measured from the "at" written with the
            // file.
            if (!allowStale && System.currentTimeMillis() - at >= CACHE_TTL_MS) return false
            val per = LinkedHashMap<Long, List<Channel>>()
            val epg = HashMap<Long, List<String>>()
            val pl = j.getJSONArray("pl")
            for (i in 0 until pl.length()) {
                val o = pl.getJSONObject(i)
                val id = o.getLong("id")
                val arr = o.getJSONArray("ch")
                val list = ArrayList<Channel>(arr.length())
                for (k in 0 until arr.length()) {
                    val a = arr.getJSONArray(k)
                    // The positional layout must match writeCache: name, url, group, logo, tvgId,
                    // archiveDays. Empty logo or tvgId is read back as null. Changing the layout
                    // needs a new CACHE_VERSION.
                    list.add(Channel(a.getString(0), a.getString(1), a.getString(2),
                        a.optString(3).ifBlank { null }, a.optString(4).ifBlank { null }, 0,
                        a.optInt(5, 0)))
                }
                per[id] = list
                val e = o.optJSONArray("epg")
                epg[id] = if (e != null) (0 until e.length()).map { e.getString(it) } else emptyList()
            }
            val rep = ArrayList<PlaylistReport>()
            j.optJSONArray("rep")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    rep += PlaylistReport(o.getLong("id"), o.optString("name"), o.optBoolean("ok"),
                        o.optInt("count"), o.optString("error").ifBlank { null }, o.optBoolean("kept"))
                }
            }
            // A cache where every playlist is empty is a miss, so a download is still attempted.
            if (per.values.all { it.isEmpty() }) false
            else {
                perPlaylist = per; epgPerPlaylist = epg; reports = rep
                rebuild(at, sig)
                true
            }
        } catch (_: Exception) { false }
    }

    private fun writeCache(sig: String) {
        try {
            val pl = JSONArray()
            for ((id, chans) in perPlaylist) {
                val arr = JSONArray()
                for (c in chans) arr.put(JSONArray().put(c.name).put(c.url).put(c.group)
                    .put(c.logo ?: "").put(c.tvgId ?: "").put(c.archiveDays))
                pl.put(JSONObject().put("id", id)
                    .put("epg", JSONArray(epgPerPlaylist[id] ?: emptyList<String>()))
                    .put("ch", arr))
            }
            val rep = JSONArray()
            for (r in reports) rep.put(JSONObject().put("id", r.playlistId).put("name", r.name)
                .put("ok", r.ok).put("count", r.channelCount).put("error", r.error ?: "")
                .put("kept", r.kept))
            val j = JSONObject().put("v", CACHE_VERSION).put("at", loadedAt).put("pl", pl).put("rep", rep)
            cacheFile().writeText(j.toString())
            // The signature is stored only after the file was written. If writing throws, the key
            // is not updated.
            prefs.edit().putString(sigKey(), sig).apply()
        } catch (_: Exception) {}
    }

    fun cacheAvailable(context: Context, playlists: List<Playlist>): Boolean {
        init(context)
        val list = effective(playlists)
        return list.isNotEmpty() && cacheFile().exists() &&
            prefs.getString(sigKey(), "") == signature(list)
    }

    fun clearCache() {
        try {
            // Both lock levels are cleared, whatever the current unlocked state.
            File(filesDir, "channels.json").delete()
            File(filesDir, "channels_unlocked.json").delete()
        } catch (_: Exception) {}
        prefs.edit().remove("sig").remove("sig_unlocked").apply()
        perPlaylist = LinkedHashMap()
        epgPerPlaylist = HashMap()
        reports = emptyList()
        // loadedAt 0 makes isStale() true. An empty memSig never equals a signature, which always
        // starts with "L|" or "U|".
        rebuild(0L, "")
    }

    fun get(key: String): Channel? = byKey[key]

    // --- Filtres par profil (enfants : contrôle parental des groupes TV) -----

    /** Chaînes visibles par le profil courant : groupes masqués puis autorisation
     *  enfant. Filtre après indexation : l'index global reste intact
     *  (même doctrine que `effective()` pour le verrou des playlists). */
    fun visibleChannels(): List<Channel> {
        val hidden = Settings.hiddenGroups
        val base = if (hidden.isEmpty()) channels else channels.filterNot { it.group in hidden }
        if (!Profiles.isKid) return base
        return base.filter { Profiles.groupAllowed(it.group) }
    }

    /** Groupes visibles par le profil courant (tri alphabétique si demandé). */
    fun visibleGroups(): List<String> {
        val hidden = Settings.hiddenGroups
        val base = if (hidden.isEmpty()) groups else groups.filterNot { it in hidden }
        val g = if (Profiles.isKid) base.filter { Profiles.groupAllowed(it) } else base
        // Sorting is case-insensitive only in "alpha" mode. Otherwise groups keep index order.
        return if (Settings.groupOrder == "alpha") g.sortedWith(String.CASE_INSENSITIVE_ORDER) else g
    }

    /** Chaînes d'un pseudo-groupe (tous/favoris/récents) ou d'un groupe réel. */
    fun channelsFor(group: String): List<Channel> = when (group) {
        GROUP_ALL -> visibleChannels()
        // LinkedHashSet keeps favorites in the order they were added. Keys unknown to the index
        // are skipped.
        GROUP_FAV -> favorites.mapNotNull { byKey[it] }
            .filter { !(Profiles.isKid && !Profiles.groupAllowed(it.group)) }
        GROUP_RECENT -> recents.mapNotNull { byKey[it] }
            .filter { !(Profiles.isKid && !Profiles.groupAllowed(it.group)) }
        else -> if (Profiles.isKid && !Profiles.groupAllowed(group)) emptyList()
                else channels.filter { it.group == group }
    }

    fun search(query: String): List<Channel> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        val num = q.toIntOrNull()
        return visibleChannels().filter {
            it.name.lowercase().contains(q) || (num != null && it.number == num)
        }.take(500)
    }

    fun byNumber(n: Int): Channel? = visibleChannels().firstOrNull { it.number == n }

    /** Libellé humain d'un groupe (les pseudos viennent du code, pas du serveur). */
    fun groupLabel(context: Context, group: String): String = when (group) {
        GROUP_ALL -> context.getString(R.string.group_all)
        GROUP_FAV -> context.getString(R.string.group_favorites)
        GROUP_RECENT -> context.getString(R.string.group_recent)
        else -> group
    }

    fun isFavorite(key: String) = favorites.contains(key)

    /** Retourne le nouvel état. */
    fun toggleFavorite(key: String): Boolean {
        val added = if (favorites.contains(key)) { favorites.remove(key); false }
        else { favorites.add(key); true }
        // The whole set is rewritten on every toggle.
        userPrefs.edit().putStringSet("favorites", favorites.toSet()).apply()
        return added
    }

    fun markPlayed(key: String, group: String? = null) {
        if (group != null) Settings.lastGroup = group
        recents.remove(key)
        recents.add(0, key)
        // The list keeps at most MAX_RECENTS keys, most recent first. A replayed key moves to the
        // front instead of being duplicated.
        while (recents.size > MAX_RECENTS) recents.removeAt(recents.size - 1)
        lastKey = key
        userPrefs.edit()
            .putString("recents", recents.joinToString("\u0001"))
            .putString("last", key)
            .apply()
    }

    /**
     * Keys absent from the current index are kept in storage but not counted.
     */
    fun favoriteCount() = favorites.count { byKey.containsKey(it) }
    fun recentCount() = recents.count { byKey.containsKey(it) }

    private const val CACHE_TTL_MS = 12 * 60 * 60 * 1000L
}
