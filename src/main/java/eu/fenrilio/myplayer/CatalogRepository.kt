/*
 * Holds the in-memory VOD catalogue of movies and series drawn from Xtream-style playlists, and
 * streams each provider's lists from player_api.php into JSON cache files that can later be read
 * back without the network. Loading runs through start or load on a SupervisorJob IO scope. Each
 * network stage is wrapped in step, which retries on a fixed delay schedule that the wake channel
 * cuts short when the default network returns. apply swaps the published lists and rebuilds the
 * key maps; movies, seriesList and search then build filtered, sorted VodEntry lists, honouring
 * adult hiding and the kid profile and memoising them in a 12-entry LRU. init must run first
 * because dir, infoDir and prefs are lateinit, and bindProfile reloads favourites for each
 * profile.
 */
package eu.fenrilio.myplayer

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object CatalogRepository {
    /**
     * Twelve hours in milliseconds: 12 × 3,600,000 = 43,200,000.
     */
    internal const val TTL_MS = 12 * 3_600_000L
    /**
     * Pseudo-category ids accepted by movies() and seriesList() in place of a provider category
     * id; each selects a cross-category section instead of a categoryId match.
     */
    const val CAT_FAV = "__fav__"
    const val CAT_ALL = "__all__"
    const val CAT_RECENT = "__recent__"
    const val CAT_CONTINUE = "__continue__"
    /**
     * Set only by init; whether it is initialised is also the "init has run" test used by init and
     * bindProfile.
     */
    internal lateinit var dir: File
    private lateinit var infoDir: File
    private lateinit var prefs: SharedPreferences
    /**
     * Zero means no load has completed; clearCache resets it to zero.
     */
    @Volatile var loadedAt = 0L
        internal set
    @Volatile var loading = false
        internal set
    @Volatile var failure: String? = null  // échec du dernier chargement (rejeu auto au retour du réseau)
        internal set
    @Volatile var offlineSince = 0L        // début de la période hors ligne
        internal set
    /**
     * Plain flag read and written only in watchNetwork, so at most one default-network callback is
     * registered per process.
     */
    private var networkWatched = false

    /**
     * Only apply replaces this list, and it is never mutated in place, so a reader on another
     * thread sees either the old list or the new one.
     */
    @Volatile var movies: List<Movie> = emptyList()
        private set
    @Volatile var series: List<Series> = emptyList()
        private set
    @Volatile var allMovieCategories: List<VodCategory> = emptyList()
        private set

    // Profil enfant : catégories filtrées à la lecture ; les listes complètes
    // (allMovieCategories / allSeriesCategories) restent intactes.
    val movieCategories: List<VodCategory>
        get() = if (Profiles.isKid) allMovieCategories.filter { Profiles.movieCatAllowed(it.id) }
                else allMovieCategories
    @Volatile var allSeriesCategories: List<VodCategory> = emptyList()
        private set
    val seriesCategories: List<VodCategory>
        get() = if (Profiles.isKid) allSeriesCategories.filter { Profiles.seriesCatAllowed(it.id) }
                else allSeriesCategories
    /**
     * Last message passed to report(); the listener receives the same messages as they arrive.
     */
    @Volatile var progress = ""
        internal set
    @Volatile var listener: ((String) -> Unit)? = null

    // job + canal de relance portés par l'objet, indépendants des écrans ;
    // le canal réveille l'attente de relance dès que le réseau revient.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * CONFLATED keeps at most one pending Unit, so a burst of network callbacks wakes a waiting
     * retry only once.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Kept so onNetworkAvailable can restart a failed load with the same input.
     */
    @Volatile private var lastPlaylists: List<Playlist> = emptyList()

    /** Lance (ou rejoint) le chargement en tâche de fond, indépendante de l'écran. */
    fun start(playlists: List<Playlist>, force: Boolean = false) {
        // Recorded even when a job is already running, so a later network restart uses the newest
        // list, while the running job keeps the one it was started with.
        lastPlaylists = playlists
        // A second call during an active load is ignored, including force = true.
        if (job?.isActive == true) return
        job = scope.launch { load(playlists, force) }
    }
    internal var lastError = ""
    /**
     * Three delays mean up to four attempts: the first try, then retries after 5, 15 and 30
     * seconds.
     */
    private val RETRY_DELAYS = longArrayOf(5_000, 15_000, 30_000)

    /** Le catalogue a-t-il du contenu (mémoire ou cache disque) ? */
    val hasContent: Boolean
        get() = movies.isNotEmpty() || series.isNotEmpty()

    /**
     * api and the URL builders dereference host with !!, which this filter guards for playlists
     * passed through it.
     */
    internal fun xtream(playlists: List<Playlist>): List<Playlist> =
        ChannelRepository.effective(playlists).filter { it.isXtream && it.host != null }

    /**
     * Joins id, host and username, e.g. "3:h:u|7:h2:u2"; the password is not part of it, so
     * changing only a password gives the same signature.
     */
    internal fun signature(list: List<Playlist>): String =
        list.joinToString("|") { "${it.id}:${it.host}:${it.username}" }

    /** Charge le catalogue Xtream (films + séries de tous les fournisseurs), depuis le
     *  cache disque s'il a moins de 12 h, sauf [force]. Retourne true si le catalogue
     *  est utilisable (à jour ou conservé du cache en cas d'échec). */
    suspend fun load(playlists: List<Playlist>, force: Boolean = false, onProgress: ((String) -> Unit)? = null): Boolean =
        withContext(Dispatchers.IO) { CatalogLoad(playlists, { onProgress?.invoke(it) }, force)(this) }

    /**
     * Returns true on the first successful run of block and false once every retry has failed; the
     * same prefixed callback is passed into block so its own progress keeps the step label.
     */
    internal suspend fun step(k: Int, total: Int, s: String, cb: ((String) -> Unit)?, block: ((String) -> Unit) -> Unit): Boolean {
        // Exécute block avec relances (RETRY_DELAYS) ; la progression est
        // préfixée par « Étape k/total ».
        val prefix = "Étape $k/$total : "
        val onProgress: (String) -> Unit = { detail -> report(cb, prefix + detail) }
        var attempt = 0
        while (true) {
            onProgress(s)
            try { block(onProgress); return true }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                lastError = PlaylistLoader.describe(e)
                // attempt counts failures already waited on: after failures 0, 1 and 2 it waits 5,
                // 15 and 30 s; on failure number 3 it equals the array size and the step gives up.
                if (attempt == RETRY_DELAYS.size) {
                    report(cb, prefix + s + " : échec ($lastError)"); return false
                }
                // vide un réveil en attente : seul un retour du réseau postérieur abrège l'attente
                wake.tryReceive()
                // The deadline is absolute, so the one-second ticks below count down from a fixed
                // end rather than drifting.
                val end = System.currentTimeMillis() + RETRY_DELAYS[attempt]
                while (true) {
                    val left = end - System.currentTimeMillis()
                    if (left <= 0L) break
                    // Seconds are rounded up: 4,001 ms left shows (4001 + 999) / 1000 = 5, and 1
                    // ms shows 1, so the countdown never shows 0.
                    report(cb, prefix + "échec (" + lastError + ") — nouvelle tentative dans " + ((left + 999L) / 1000L))
                    // Each tick waits at most one second; a value received on wake returns
                    // non-null and ends the wait early, while a timeout returns null and refreshes
                    // the countdown.
                    if (withTimeoutOrNull(minOf(1_000L, left)) { wake.receive() } != null) break
                }
                // An early wake-up still uses up one retry slot.
                attempt++
            }
        }
    }

    /**
     * The same message goes to progress, then to the per-call callback, then to the global
     * listener.
     */
    internal fun report(cb: ((String) -> Unit)?, s: String) { progress = s; cb?.invoke(s); listener?.invoke(s) }

    /** Remplace le contenu en mémoire par le catalogue donné (chargement ou chargement
     *  instantané depuis le cache). Invalide les listes construites pour l'ancien catalogue. */
    internal fun apply(m: List<Movie>, s: List<Series>, mc: List<VodCategory>, sc: List<VodCategory>, sig: String) {
        movies = m; series = s; allMovieCategories = mc; allSeriesCategories = sc; memSig = sig
        // Cached lists hold entries from the previous catalogue and would outlive it otherwise.
        synchronized(listCache) { listCache.clear() }
        // Stale keys go first and current ones are overwritten, so a lookup on another thread never
        // misses a title that both catalogues hold.
        movieById.keys.retainAll(m.mapTo(HashSet()) { it.key }); m.forEach { movieById[it.key] = it }
        seriesById.keys.retainAll(s.mapTo(HashSet()) { it.key }); s.forEach { seriesById[it.key] = it }
    }

    /** Vide le cache disque et la mémoire (les listes seront re-téléchargées au prochain chargement). */
    fun clearCache() {
        // Deletion errors are swallowed so that memory is still cleared below.
        try { dir.listFiles()?.forEach { it.delete() }; infoDir.listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
        vodInfoCache.clear(); seriesInfoCache.clear()
        // Resetting loadedAt to zero marks the catalogue as never loaded.
        apply(emptyList(), emptyList(), emptyList(), emptyList(), ""); loadedAt = 0
    }

    /**
     * Username and password are form-encoded by URLEncoder, so spaces become "+"; a trailing slash
     * on host is trimmed, and extra is appended raw, so it must start with "&".
     */
    internal fun api(p: Playlist, action: String, extra: String = "") =
        "${p.host!!.trimEnd('/')}/player_api.php?username=${enc(p.username)}&password=${enc(p.password)}&action=$action$extra"
    private fun enc(s: String?) = URLEncoder.encode(s ?: "", "UTF-8")
    /**
     * Returns both the response and the reader, and the caller must close both; a status of 400 or
     * more, or a missing body, closes the response and throws HttpException.
     */
    private fun openReader(url: String): Pair<Response, JsonReader> {
        val resp = PlaylistLoader.open(url, "GET", 10_000, 60_000)
        if (resp.code >= 400) { resp.close(); throw HttpException(resp.code) }
        val body = resp.body ?: run { resp.close(); throw HttpException(resp.code) }
        // lecture tamponnée par blocs de 256 Ko
        val buf = body.byteStream().buffered(256 * 1024)
        // Lenient mode lets JsonReader accept non-standard JSON such as unquoted names or
        // single-quoted strings.
        val reader = JsonReader(InputStreamReader(buf, Charsets.UTF_8)).apply { isLenient = true }
        return resp to reader
    }

    /**
     * Maps category id to VodCategory in server order; a body that is not an array yields an empty
     * map rather than an error.
     */
    internal fun fetchCategories(p: Playlist, action: String): LinkedHashMap<String, VodCategory> {
        val out = LinkedHashMap<String, VodCategory>()
        val (conn, r) = openReader(api(p, action))
        try {
            if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return out }
            r.beginArray()
            while (r.hasNext()) {
                var id = ""; var name = ""
                r.beginObject()
                while (r.hasNext()) when (r.nextName()) {
                    "category_id" -> id = str(r)
                    "category_name" -> name = str(r)
                    else -> r.skipValue()
                }
                r.endObject()
                // Blank ids are dropped and a blank name falls back to the id; a repeated id
                // replaces the value but keeps its first position in the LinkedHashMap.
                if (id.isNotBlank()) out[id] = VodCategory(id, name.ifBlank { id })
            }
            r.endArray()
        } finally { r.close(); conn.close() }
        return out
    }

    /** Streaming : les entrées sont écrites au fil de l'eau dans un fichier temporaire,
     *  qui ne remplace le cache disque qu'une fois la liste lue en entier. */
    internal fun fetchMovies(p: Playlist, into: MutableList<Movie>, cats: LinkedHashMap<String, VodCategory>, cb: (String) -> Unit, cache: File) {
        val (conn, r) = openReader(api(p, "get_vod_streams"))
        // Cache layout: an object whose "cats" holds [id, name] pairs and whose "items" holds one
        // positional array per movie, in writeMovie order.
        val tmp = File(cache.path + ".tmp")
        val w = JsonWriter(tmp.bufferedWriter(Charsets.UTF_8))
        // Entries collect here and reach into only after the whole list has been read and the
        // cache swapped, so a failure part-way adds nothing.
        val local = ArrayList<Movie>()
        var n = 0
        try {
            w.beginObject().name("cats").beginArray()
            for (c in cats.values) w.beginArray().value(c.id).value(c.name).endArray()
            w.endArray().name("items").beginArray()
            // Unlike fetchCategories, a non-array reply here is an error, which keeps the previous
            // cache.
            if (r.peek() != JsonToken.BEGIN_ARRAY) throw IOException("Réponse inattendue du serveur (liste attendue)")
            r.beginArray()
            while (r.hasNext()) {
                // Fresh defaults for each entry; an entry without a usable stream_id keeps id 0
                // and is skipped below.
                var id = 0L; var name = ""; var icon: String? = null; var cat = ""; var rating = 0f; var added = 0L; var ext = ""; var adult = false
                r.beginObject()
                while (r.hasNext()) when (r.nextName()) {
                    "stream_id" -> id = num(r)
                    "name" -> name = str(r)
                    "stream_icon" -> { val v = str(r); if (v.isNotBlank()) icon = v }
                    "category_id" -> cat = str(r)
                    "rating" -> rating = str(r).toFloatOrNull() ?: 0f
                    "added" -> added = num(r)
                    "container_extension" -> { val v = str(r); if (v.isNotBlank()) ext = v }
                    "is_adult" -> { val v = str(r); adult = v == "1" || v == "true" }
                    else -> r.skipValue()
                }
                r.endObject()
                if (id != 0L) {
                    val m = Movie(p.id, id, name, icon, cat, rating, added, ext, adult)
                    local.add(m); writeMovie(w, m)
                    // Progress every 500 entries: at 500, 1000, 1500 and so on.
                    if (++n % 500 == 0) cb("Films « ${p.name} » : $n")
                }
            }
            r.endArray()
            // Garde-fou : une liste vide ne remplace pas un cache existant non vide.
            if (n == 0 && cache.exists() && cache.length() > 4096L)
                // The throw goes through the catch below, which deletes the temporary file and
                // leaves into unchanged.
                throw IOException("Liste vide renvoyée par le serveur")
            // The root object is closed only after the guard passes, so a rejected file is never
            // complete.
            w.endArray().endObject()
        } catch (e: Exception) { tmp.delete(); throw e } // cache précédent préservé si échec en cours de lecture
        finally { r.close(); conn.close(); w.close() }
        // When renameTo reports failure, the existing cache is deleted and the rename is tried
        // once more.
        if (!tmp.renameTo(cache)) { cache.delete(); tmp.renameTo(cache) }
        into.addAll(local)
        cb("Films « ${p.name} » : $n")
    }

    /** Streaming de get_series, même principe que fetchMovies. */
    internal fun fetchSeries(p: Playlist, into: MutableList<Series>, cats: LinkedHashMap<String, VodCategory>, cb: (String) -> Unit, cache: File) {
        val (conn, r) = openReader(api(p, "get_series"))
        val tmp = File(cache.path + ".tmp")
        val w = JsonWriter(tmp.bufferedWriter(Charsets.UTF_8))
        val local = ArrayList<Series>()
        var n = 0
        try {
            w.beginObject().name("cats").beginArray()
            for (c in cats.values) w.beginArray().value(c.id).value(c.name).endArray()
            w.endArray().name("items").beginArray()
            if (r.peek() != JsonToken.BEGIN_ARRAY) throw IOException("Réponse inattendue du serveur (liste attendue)")
            r.beginArray()
            while (r.hasNext()) {
                // Same scheme as movies; series_id plays the role of stream_id.
                var id = 0L; var name = ""; var cover: String? = null; var cat = ""; var rating = 0f; var mod = 0L; var plot: String? = null; var genre: String? = null; var date: String? = null; var backdrop: String? = null; var cast: String? = null
                r.beginObject()
                while (r.hasNext()) when (r.nextName()) {
                    "series_id" -> id = num(r)
                    "name" -> name = str(r)
                    "cover" -> { val v = str(r); if (v.isNotBlank()) cover = v }
                    "plot" -> { val v = str(r); if (v.isNotBlank()) plot = v }
                    "genre" -> { val v = str(r); if (v.isNotBlank()) genre = v }
                    "category_id" -> cat = str(r)
                    "rating" -> rating = str(r).toFloatOrNull() ?: 0f
                    "last_modified" -> mod = num(r)
                    "releaseDate", "release_date" -> { val v = str(r); if (v.isNotBlank()) date = v }
                    "backdrop_path" -> backdrop = firstOfArrayOrString(r)  // chaîne ou tableau selon le serveur
                    "cast" -> { val v = str(r); if (v.isNotBlank()) cast = v }
                    else -> r.skipValue()
                }
                r.endObject()
                if (id != 0L) {
                    // Plot is cut to 600 characters and cast to 300 before being kept in memory
                    // and written to the cache.
                    val s = Series(p.id, id, name, cover, cat, rating, mod, plot?.take(600), genre, date, backdrop, cast?.take(300))
                    local.add(s); writeSeries(w, s)
                    if (++n % 500 == 0) cb("Séries « ${p.name} » : $n")
                }
            }
            r.endArray()
            if (n == 0 && cache.exists() && cache.length() > 4096L)
                throw IOException("Liste vide renvoyée par le serveur")
            w.endArray().endObject()
        } catch (e: Exception) { tmp.delete(); throw e }
        finally { r.close(); conn.close(); w.close() }
        if (!tmp.renameTo(cache)) { cache.delete(); tmp.renameTo(cache) }
        into.addAll(local)
        cb("Séries « ${p.name} » : $n")
    }

    /**
     * Positional array whose order must match the Movie constructor call in readMovies exactly; a
     * null icon is written as "" and adult as 1 or 0.
     */
    private fun writeMovie(w: JsonWriter, m: Movie) {
        w.beginArray().value(m.id).value(m.name).value(m.icon ?: "").value(m.categoryId)
            .value(m.rating).value(m.added).value(m.ext).value(if (m.adult) 1L else 0L).endArray()
    }
    /**
     * Eleven positional values; the null fields written as "" come back as null through ifBlank in
     * readSeries, so an empty string and a missing value cannot be told apart.
     */
    private fun writeSeries(w: JsonWriter, s: Series) {
        w.beginArray().value(s.id).value(s.name).value(s.cover ?: "").value(s.categoryId)
            .value(s.rating).value(s.lastModified).value(s.plot ?: "").value(s.genre ?: "")
            .value(s.releaseDate ?: "").value(s.backdrop ?: "").value(s.cast ?: "").endArray()
    }

    /**
     * Each [id, name] pair is put into cats; an id already present is overwritten.
     */
    private fun readHeader(r: JsonReader, cats: LinkedHashMap<String, VodCategory>) {
        r.beginArray()
        while (r.hasNext()) { r.beginArray(); val id = r.nextString(); val name = r.nextString(); r.endArray(); cats[id] = VodCategory(id, name) }
        r.endArray()
    }
    /**
     * pid is supplied by the caller because the playlist id is not stored in the file; any
     * exception abandons the rest silently, and entries already added stay in into.
     */
    internal fun readMovies(f: File, pid: Long, into: MutableList<Movie>, cats: LinkedHashMap<String, VodCategory>) {
        try { JsonReader(f.bufferedReader(Charsets.UTF_8)).use { r ->
            r.beginObject()
            while (r.hasNext()) when (r.nextName()) {
                "cats" -> readHeader(r, cats)
                "items" -> { r.beginArray(); while (r.hasNext()) {
                    r.beginArray()
                    // Rating was written as a number and comes back through nextDouble, then
                    // narrows to Float.
                    into.add(Movie(pid, r.nextLong(), r.nextString(), r.nextString().ifBlank { null }, r.nextString(),
                        r.nextDouble().toFloat(), r.nextLong(), r.nextString(), r.nextInt() == 1))
                    r.endArray()
                } ; r.endArray() }
                else -> r.skipValue()
            }
            r.endObject()
        } } catch (_: Exception) {}  // cache absent ou illisible : ignoré
    }
    /**
     * Same layout and error handling as readMovies, with the series field order from writeSeries.
     */
    internal fun readSeries(f: File, pid: Long, into: MutableList<Series>, cats: LinkedHashMap<String, VodCategory>) {
        try { JsonReader(f.bufferedReader(Charsets.UTF_8)).use { r ->
            r.beginObject()
            while (r.hasNext()) when (r.nextName()) {
                "cats" -> readHeader(r, cats)
                "items" -> { r.beginArray(); while (r.hasNext()) {
                    r.beginArray()
                    into.add(Series(pid, r.nextLong(), r.nextString(), r.nextString().ifBlank { null }, r.nextString(),
                        r.nextDouble().toFloat(), r.nextLong(), r.nextString().ifBlank { null }, r.nextString().ifBlank { null },
                        r.nextString().ifBlank { null }, r.nextString().ifBlank { null }, r.nextString().ifBlank { null }))
                    r.endArray()
                } ; r.endArray() }
                else -> r.skipValue()
            }
            r.endObject()
        } } catch (_: Exception) {}
    }

    // key -> objets des listes, pour les lookups O(1) [reprises depuis l'historique / les favoris]
    private val movieById = ConcurrentHashMap<String, Movie>()
    private val seriesById = ConcurrentHashMap<String, Series>()
    // playlistId -> Playlist, pour construire les URL
    internal val playlistById = ConcurrentHashMap<Long, Playlist>()
    /**
     * In-memory detail sheets by entry key, in front of the disk cache; clearCache empties both
     * maps.
     */
    internal val vodInfoCache = HashMap<String, VodInfo>()
    internal val seriesInfoCache = HashMap<String, SeriesInfo>()

    /**
     * Insertion order gives the order of the favourites sections within a session; it is persisted
     * as a string set in prefs.
     */
    private val favorites = LinkedHashSet<String>()

    /**
     * Turns any token into a string so fields survive type changes: null gives "", a boolean gives
     * "true" or "false", a nested array or object is skipped and gives "", and numbers come
     * through nextString as their text.
     */
    private fun str(r: JsonReader): String = when (r.peek()) {
        JsonToken.NULL -> { r.nextNull(); "" }
        JsonToken.BOOLEAN -> r.nextBoolean().toString()
        JsonToken.BEGIN_ARRAY, JsonToken.BEGIN_OBJECT -> { r.skipValue(); "" }
        else -> r.nextString()
    }
    /**
     * Parses through Double so that "1.7e9" gives 1700000000 and "12.9" truncates to 12; blank or
     * unparsable text gives 0.
     */
    private fun num(r: JsonReader): Long = str(r).trim().toDoubleOrNull()?.toLong() ?: 0
    /**
     * Returns the first non-blank element but still consumes the rest so the reader stays aligned;
     * ["", "a", "b"] gives "a".
     */
    private fun firstOfArrayOrString(r: JsonReader): String? =
        if (r.peek() == JsonToken.BEGIN_ARRAY) { r.beginArray(); var f: String? = null
            while (r.hasNext()) { val v = str(r); if (f == null && v.isNotBlank()) f = v }
            r.endArray(); f }
        else str(r).takeIf { it.isNotBlank() }

    @Volatile internal var memSig = ""

    /**
     * Runs once: dir lives under filesDir and so persists, while infoDir lives under cacheDir,
     * which the system may clear; dir is set before bindProfile because bindProfile calls init
     * while dir is uninitialised.
     */
    fun init(context: Context) {
        if (::dir.isInitialized) return
        val app = context.applicationContext
        dir = File(app.filesDir, "catalog").apply { mkdirs() }
        infoDir = File(app.cacheDir, "vodinfo").apply { mkdirs() }
        bindProfile(context)
        Resume.init(context)
        watchNetwork(app)
    }

    private fun watchNetwork(app: Context) {
        if (networkWatched) return; networkWatched = true
        // If registration throws, no callback exists and onNetworkAvailable is never triggered by
        // the system.
        try { (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(WatchNetworkCallback()) } catch (_: Exception) {}
    }

    /** Le réseau revient : réveille le chargeur ou le relance sur échec persisté. */
    fun onNetworkAvailable() {
        // trySend on a conflated channel never suspends, so this is safe to call from the network
        // callback thread.
        wake.trySend(Unit)
        // Restarts only after a recorded failure, with no load running and playlists known; the
        // restart does not force a reload.
        if (failure != null && (job?.isActive != true) && lastPlaylists.isNotEmpty()) start(lastPlaylists)
    }

    /** Change le profil de stockage (favoris et préférences propres au profil). */
    fun bindProfile(context: Context) {
        // Before init this delegates to init, which calls back here once dir is set.
        if (!::dir.isInitialized) { init(context); return }
        // One preferences file per profile suffix; mode 0 is MODE_PRIVATE.
        prefs = context.applicationContext.getSharedPreferences("catalog" + Profiles.suffix, 0)
        favorites.clear()
        prefs.getStringSet("favorites", emptySet())?.let { favorites.addAll(it) }
        // Favourites and profile filters both feed cached lists, so those lists are dropped.
        synchronized(listCache) { listCache.clear() }
    }

    // Contenu adulte masqué si l'option est active et non déverrouillée,
    // et toujours pour un profil enfant.
    private fun adultHidden() = (Settings.hideAdult && !Settings.adultUnlocked) || Profiles.isKid

    fun movie(key: String) = movieById[key]
    fun seriesOf(key: String) = seriesById[key]
    fun playlist(id: Long): Playlist? = playlistById[id]

    /**
     * Uses the filtered lists, so for a kid profile a disallowed category id gives null.
     */
    fun categoryName(movie: Boolean, id: String) =
        (if (movie) movieCategories else seriesCategories).firstOrNull { it.id == id }?.name

    // Cache LRU (12 entrées) des listes filtrées/triées, vidé à chaque mise à jour
    // du catalogue ou changement de profil.
    private val listCache = object : LinkedHashMap<String, List<VodEntry>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<VodEntry>>?) = size > 12
    }
    private fun cached(key: String, compute: () -> List<VodEntry>): List<VodEntry> {
        // The lock is not held while compute runs, so two threads missing the same key both
        // compute it and the last write wins.
        synchronized(listCache) { listCache[key]?.let { return it } }
        return compute().also { synchronized(listCache) { listCache[key] = it } }
    }

    /** Films d'une catégorie (ou favoris/CAT_ALL triés), filtrés du contenu adulte si demandé. */
    fun movies(category: String, sort: String): List<VodEntry> {
        // Ces deux sections sont toujours recalculées, sans passer par le cache.
        if (category == CAT_FAV || category == CAT_CONTINUE) return moviesUncached(category, sort)
        // Key includes the adult flag and the profile id, e.g. "12|az|true|3".
        return cached("$category|$sort|${adultHidden()}|${Profiles.currentId}") {
            moviesUncached(category, sort)
        }
    }

    private fun moviesUncached(category: String, sort: String): List<VodEntry> {
        val base = when (category) {
            // The first element of each in-progress pair is used as a movie key; keys absent from
            // the catalogue are dropped.
            CAT_CONTINUE -> Resume.inProgress().mapNotNull { movieById[it.first] }
            CAT_ALL -> movies
            "__fav__" -> favorites.mapNotNull { movieById[it] }
            // les plus récemment ajoutés, tous fournisseurs confondus
            CAT_RECENT -> movies.sortedByDescending { it.added }.take(300)
            else -> movies.filter { it.categoryId == category }
        }
        // Profil enfant : ne garder que les catégories autorisées, toutes sections
        // confondues (parcours catégorie, tout, récents, favoris).
        val list = (if (adultHidden()) base.filter { !it.adult } else base)
            .let { if (Profiles.isKid) it.filter { m -> Profiles.movieCatAllowed(m.categoryId) } else it }
            .map { VodEntry.M(it) }
        // Recent and Continue keep their own order and ignore the requested sort.
        return sorted(list, if (category == CAT_RECENT || category == CAT_CONTINUE) "" else sort)
    }

    /** Séries d'une catégorie (ou favoris/CAT_ALL triés). */
    fun seriesList(category: String, sort: String): List<VodEntry> {
        if (category == CAT_FAV || category == CAT_CONTINUE) return seriesUncached(category, sort)
        // No adult flag in the key because series are not filtered on adult content.
        return cached("$category|$sort|${Profiles.currentId}") { seriesUncached(category, sort) }
    }

    private fun seriesUncached(category: String, sort: String): List<VodEntry> {
        // Continuer à regarder : les séries des épisodes en cours de visionnage
        val base = when (category) {
            CAT_CONTINUE -> Resume.inProgress()
                .mapNotNull { seriesKeyOfEpisode(it.first)?.let(seriesById::get) }.distinct()
            CAT_ALL -> series
            "__fav__" -> favorites.mapNotNull { seriesById[it] }
            // The 300 newest are taken before the kid filter, so fewer than 300 may remain.
            CAT_RECENT -> series.sortedByDescending { it.lastModified }.take(300)
            else -> series.filter { it.categoryId == category }
        }
        // Même prévalence que les films : une série dans une catégorie interdite
        // reste invisible partout, sections transverses comprises.
        val list = base.let { if (Profiles.isKid) it.filter { s -> Profiles.seriesCatAllowed(s.categoryId) } else it }
            .map { VodEntry.S(it) }
        return sorted(list, if (category == CAT_RECENT || category == CAT_CONTINUE) "" else sort)
    }

    /**
     * Unknown sort values keep the input order; the sortedBy variants are stable, so ties keep
     * their relative order.
     */
    private fun sorted(list: List<VodEntry>, sort: String) = when (sort) {
        "rating" -> list.sortedByDescending { it.rating }
        "recent" -> list.sortedByDescending { it.sortTime }
        "az" -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        else -> list
    }

    /**
     * Queries shorter than two characters after trimming return nothing; results hold at most 200
     * movies followed by at most 200 series, matched on a lowercase substring.
     */
    fun search(query: String): List<VodEntry> {
        val q = query.trim().lowercase()
        if (q.length < 2) return emptyList()
        val hideAdult = adultHidden(); val kid = Profiles.isKid
        val m = movies.asSequence().filter { (!hideAdult || !it.adult) && (!kid || Profiles.movieCatAllowed(it.categoryId)) && it.name.lowercase().contains(q) }.map { VodEntry.M(it) }.take(200)
        val s = series.asSequence().filter { (!kid || Profiles.seriesCatAllowed(it.categoryId)) && it.name.lowercase().contains(q) }.map { VodEntry.S(it) }.take(200)
        return (m + s).toList()
    }

    /**
     * Episode-to-series links share the profile's preferences file with the favourites set, keyed
     * directly by the episode key.
     */
    fun rememberEpisodeSeries(episodeKey: String, seriesKey: String) =
        prefs.edit().putString(episodeKey, seriesKey).apply()

    private fun seriesKeyOfEpisode(episodeKey: String) = prefs.getString(episodeKey, null)

    fun isFavorite(key: String) = key in favorites

    fun toggleFavorite(key: String): Boolean {
        // A copy of the set is stored, and apply() writes it asynchronously.
        val nowFav = if (key in favorites) { favorites.remove(key); false } else { favorites.add(key); true }
        prefs.edit().putStringSet("favorites", favorites.toSet()).apply()
        return nowFav
    }

    /**
     * Credentials are path-encoded with Uri.encode; movie id 42 with ext "mkv" ends in
     * "/movie/<user>/<pass>/42.mkv", and an empty ext ends in "42.".
     */
    fun movieUrl(m: Movie): String? {
        val p = playlistById[m.playlistId] ?: return null
        return "${p.host!!.trimEnd('/')}/movie/${Uri.encode(p.username)}/${Uri.encode(p.password)}/${m.id}.${m.ext}"
    }

    fun episodeUrl(playlistId: Long, e: Episode): String? {
        val p = playlistById[playlistId] ?: return null
        return "${p.host!!.trimEnd('/')}/series/${Uri.encode(p.username)}/${Uri.encode(p.password)}/${e.id}.${e.ext}"
    }

    // ---- fiches riches (Xtream get_vod_info / get_series_info) ----

    /** Fiche d'un film (get_vod_info). */
    suspend fun vodInfo(m: Movie): VodInfo? = withContext(Dispatchers.IO) {
        // Memory first, then the seven-day disk cache through cachedJson, then the network.
        vodInfoCache[m.key]?.let { return@withContext it }
        // With an unknown playlist the fetch lambda returns an empty string instead of making a
        // request.
        val j = cachedJson("v_${m.playlistId}_${m.id}") { val p = playlistById[m.playlistId]
            PlaylistLoader.fetch(api(p ?: return@cachedJson "", "get_vod_info", "&vod_id=${m.id}")) }
        // A reply without an "info" object returns null and is not cached in memory, so the next
        // call tries again.
        val info = j.optJSONObject("info")?.let { parseInfo(it) } ?: return@withContext null
        vodInfoCache[m.key] = info
        info
    }

    /** Fiche d'une série (get_series_info) : saisons et épisodes. */
    suspend fun seriesInfo(s: Series): SeriesInfo? = withContext(Dispatchers.IO) { loadSeriesInfo(s) }

    /**
     * Example: raw "Show - S01E03 - Pilot" for series "Show" loses the name, then " - S01E03",
     * then the leading "- ", giving "Pilot"; a title left blank becomes "Épisode 3" for num 3.
     */
    internal fun cleanEpisodeTitle(raw: String, seriesName: String, num: Int): String {
        var t = raw.trim()
        if (seriesName.isNotBlank() && t.startsWith(seriesName, true)) t = t.substring(seriesName.length)
        t = t.replace(Regex("""(?i)^[\s\-–:|.]*S\d{1,2}\s*E\d{1,3}"""), "")
        t = t.trim().trimStart('-', '–', ':', '|', '.').trim()
        return t.ifBlank { "Épisode $num" }
    }

    /**
     * Each field tries its keys in order and maps blank to null; duration_secs below 1000 with a
     * colon in duration is re-read from duration, so "148" with "02:28:00" gives 8880, and a
     * non-integer duration_secs falls back to parseDuration.
     */
    internal fun parseInfo(i: JSONObject): VodInfo {
        return VodInfo(
            plot = i.optString("plot").ifBlank { i.optString("description") }.ifBlank { null },
            genre = i.optString("genre").ifBlank { null },
            durationSecs = i.optString("duration_secs").toIntOrNull()
                ?.let { if (it < 1000 && i.optString("duration").contains(':')) parseDuration(i.optString("duration")) else it }
                ?: parseDuration(i.optString("duration")),
            duration = i.optString("duration").ifBlank { null },
            director = i.optString("director").ifBlank { null },
            cast = i.optString("cast").ifBlank { i.optString("actors") }.ifBlank { null },
            backdrop = when (val b = i.opt("backdrop_path")) {
                is JSONArray -> b.optString(0).takeIf { it.isNotBlank() }
                is String -> b.takeIf { it.isNotBlank() }
                else -> null
            },
            cover = i.optString("cover_big").ifBlank { i.optString("movie_image") }
                .ifBlank { i.optString("cover") }.ifBlank { null },
            releaseDate = i.optString("releasedate").ifBlank { i.optString("releaseDate") }
                .ifBlank { i.optString("release_date") }.ifBlank { null },
            age = i.optString("age").ifBlank { null },
            country = i.optString("country").ifBlank { null },
            rating = i.optString("rating").toFloatOrNull() ?: 0f,
        )
    }

    /** "148" (minutes) ou "2:28:00" / "28:30" → durée en secondes. */
    private fun parseDuration(s: String): Int {
        // "2:28:00" gives 2×3600 + 28×60 = 8880, "28:30" gives 1710, "148" gives 8880, and an
        // empty string gives 0.
        val parts = s.split(':').mapNotNull { it.trim().toIntOrNull() }
        return when (parts.size) {
            1 -> parts[0] * 60
            2 -> parts[0] * 60 + parts[1]
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> 0
        }
    }

    /** Lit le JSON en cache (7 j) ou le télécharge ; clé = nom de fichier dans cacheDir/vodinfo. */
    internal fun cachedJson(name: String, fetch: () -> String): JSONObject {
        // A file younger than seven days (604,800,000 ms) is parsed directly; if parsing fails,
        // the code falls through to the network.
        val f = File(infoDir, "$name.json")
        if (f.exists() && System.currentTimeMillis() - f.lastModified() < 7 * 86_400_000L)
            try { return JSONObject(f.readText()) } catch (_: Exception) {}
        // HTML replies are rejected as errors; a valid reply is written back and write errors are
        // ignored; on any failure an existing file of any age is used instead, and if it does not
        // parse, the original error is thrown.
        return try { val txt = fetch(); if (PlaylistLoader.looksLikeHtml(txt)) throw HtmlResponseException(200); JSONObject(txt).also { try { f.writeText(txt) } catch (_: Exception) {} } }
            catch (e: Exception) { if (f.exists()) try { JSONObject(f.readText()) } catch (_: Exception) { throw e } else throw e }
    }
}
