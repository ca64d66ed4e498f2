/*
 * Keeps in-memory search indexes of channels, movies and series, and upcoming programmes, each
 * paired with its normalized title. search normalizes the query, calls ensure to rebuild any stale
 * index, then scores each index separately and caps every category at maxPer. An index is rebuilt
 * only after a reload, a hidden-group or profile change, or an hour of EPG age.
 */
package eu.fenrilio.myplayer

import android.os.SystemClock
import java.text.Normalizer

/** Búsqueda global en memoria, normalizada (sin acentos) y prefijo/subcadena. */
object SearchIndex {

    data class Results(
        val query: String,
        val channels: List<Channel>,
        val movies: List<VodEntry>,
        val series: List<VodEntry>,
        val programmes: List<Pair<Channel, Programme>>,
        val ms: Long
    ) { val isEmpty get() = channels.isEmpty() && movies.isEmpty() && series.isEmpty() && programmes.isEmpty() }

    private val marks = Regex("\\p{M}+")
    private val punct = Regex("[^\\p{L}\\p{N}]+")

    /**
     * NFD splits accented letters into base plus mark, the marks are dropped, and each run of
     * non-letter, non-digit characters becomes one space; e.g. "Canal+ Acción" becomes "canal
     * accion".
     */
    fun normalize(s: String): String {
        val d = Normalizer.normalize(s, Normalizer.Form.NFD)
        return punct.replace(marks.replace(d, ""), " ").trim().lowercase()
    }

    private class Entry<T>(val item: T, val norm: String)

    // Índices cacheados por "ciclo de vida" del origen: solo se reconstruyen
    // cuando el catálogo realmente cambia (recarga), no en cada búsqueda.
    private var chanAt = -1L; private var chanIdx = listOf<Entry<Channel>>(); private var chanHidden = setOf<String>(); private var chanProfile = -1
    private var vodRef: Any? = null; private var vodIdx = listOf<Entry<VodEntry>>()
    private var progAt = -1L; private var progIdx = listOf<Entry<Pair<Channel, Programme>>>(); private var progBuilt = 0L

    @Synchronized
    fun ensure() {
        val hid = Settings.hiddenGroups
        // The channel index goes stale when the repository reloads, the hidden-group set changes
        // or the active profile switches.
        if (chanAt != ChannelRepository.loadedAt || hid != chanHidden || chanProfile != Profiles.currentId) {
            chanIdx = ChannelRepository.visibleChannels().map { Entry(it, normalize(it.name)) }
            chanAt = ChannelRepository.loadedAt; chanHidden = hid; chanProfile = Profiles.currentId
        }
        val mv = CatalogRepository.movies("__all__", "")
        // This is a reference comparison, so the VOD index is rebuilt only when movies returns a
        // different list object.
        if (mv !== vodRef) { vodIdx = (mv + CatalogRepository.seriesList("__all__", "")).map { Entry(it, normalize(it.name)) }; vodRef = mv }
        // Índice EPG: se reconstruye cuando cambia la carga del EPG o, como mucho, cada 60 min.
        if (EpgRepository.ready && (progAt != EpgRepository.loadedAt || System.currentTimeMillis() - progBuilt > 3_600_000L)) {
            progIdx = EpgRepository.upcomingAll(ChannelRepository.visibleChannels()).map { Entry(it, normalize(it.second.title)) }
            progAt = EpgRepository.loadedAt; progBuilt = System.currentTimeMillis()
        }
    }

    /** Puntuación: 3 = empieza ahí · 2 = una palabra lo empieza · 1 = contiene · 0 = no casa. */
    private fun score(norm: String, q: String): Int = when {
        // With q "news", "news 24" scores 3, "cnn news" scores 2 and "cnnnews" scores 1.
        norm.startsWith(q) -> 3
        norm.contains(" $q") -> 2
        norm.contains(q) -> 1
        else -> 0
    }

    /**
     * The sort is stable, so entries with equal scores keep their index order before the cut to
     * max.
     */
    private fun <T> find(idx: List<Entry<T>>, q: String, max: Int): List<T> =
        idx.mapNotNull { e -> val s = score(e.norm, q); if (s > 0) s to e.item else null }
            .sortedByDescending { it.first }.take(max).map { it.second }

    fun search(query: String, maxPer: Int = 40): Results {
        val t0 = SystemClock.elapsedRealtime()
        val q = normalize(query)
        // A query with no letters or digits returns empty results without touching the indexes.
        if (q.isEmpty()) return Results(query, emptyList(), emptyList(), emptyList(), emptyList(), 0)
        ensure()

        // Canales: número exacto primero, luego nombre
        val chans = mutableListOf<Channel>()
        // A numeric query puts the channel with that exact number first, and name matches skip it
        // if it is already present.
        q.toIntOrNull()?.let { n -> ChannelRepository.byNumber(n)?.let { chans.add(it) } }
        find(chanIdx, q, maxPer).forEach { if (it !in chans) chans.add(it) }

        // Twice maxPer is fetched so that movies and series can each fill up to maxPer from the
        // mixed list.
        val vod = find(vodIdx, q, maxPer * 2)
        val movies = vod.filterIsInstance<VodEntry.M>().take(maxPer)
        val series = vod.filterIsInstance<VodEntry.S>().take(maxPer)

        // Programmes need at least two characters, and the best maxPer by score are then reordered
        // by start time.
        val progs = if (q.length >= 2) find(progIdx, q, maxPer).sortedBy { it.second.start } else emptyList()
        return Results(query, chans.take(maxPer), movies, series, progs, SystemClock.elapsedRealtime() - t0)
    }
}
