package eu.fenrilio.myplayer

import android.content.Context
import android.util.Xml
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * “Maintenant / Ensuite” à partir d’une XMLTV (un ou plusieurs EPG fusionnés).
 * Téléchargement + mise en cache disque (6 h), décompression gzip, et
 * rechargement automatique (ensureLoaded recharge si la liste des EPG a changé
 * ou si le cache mémoire a plus de 6 h).
 */
object EpgRepository {
    // nowNext/programmes/upcomingAll lisent des ÉTATS PARTAGÉS (byId/idByName) qu'un
    // (re)chargement remplace EN PLACE : d'où l'accès synchronisé.
    private const val TTL_MS = 6L * 60L * 60L * 1000L   // 6 h
    @Volatile
    var loadedAt: Long = 0L
        private set                                     // horodatage du dernier chargement réussi
    private val byId = HashMap<String, List<Programme>>()
    private val idByName = HashMap<String, String>()
    @Volatile
    var ready: Boolean = false
        private set
    private var loadedUrls: List<String> = emptyList()
    private val loadMutex = Mutex()                     // un seul chargement à la fois

    /** Le cache mémoire couvre‑t‑il ces URL et est‑il encore dans la fenêtre de fraîcheur ? */
    fun isFresh(urls: List<String>): Boolean =
        ready && urls == loadedUrls && System.currentTimeMillis() - loadedAt < TTL_MS

    /**
     * Charge + fusionne les EPG, filtre sur les chaînes voulues. Pour une même chaîne,
     * la première URL qui la fournit l'emporte.
     */
    suspend fun load(
        context: Context, urls: List<String>, wantedIds: Set<String>,
        wantedNames: Set<String>, archiveIds: Set<String> = emptySet(),
        archiveNames: Set<String> = emptySet(), archiveBackMs: Long = 0L,
    ): Boolean = withContext(Dispatchers.IO) {
        if (urls.isEmpty()) return@withContext false
        loadMutex.withLock {
            // Checked again inside the lock because a caller waiting here may find that another
            // caller has just loaded the same URLs.
            if (isFresh(urls)) return@withContext true
            val now = System.currentTimeMillis()
            val minStop = now - 2L * 3600_000L                       // garde : ~2 h d'historique
            // Garde d'ARCHIVAGE : pour les chaînes en replay, on élargit l'historique retenu à
            // leur fenêtre Timeshift (sinon les émissions plus vieilles que 2 h seraient jetées).
            // Sans replay actif : identique à minStop.
            val minStopArchive = now - maxOf(archiveBackMs, 2L * 3600_000L)
            val maxStart = now + 36L * 3600_000L                     // horizon : ~1,5 jour
            val newById = HashMap<String, MutableList<Programme>>()
            val newNames = HashMap<String, String>()
            var okAny = false
            urls.forEachIndexed { i, url ->
                try {
                    val file = cached(context, url, i)
                    val before = newById.keys.toHashSet()
                    val fresh = HashMap<String, MutableList<Programme>>()
                    parse(file, wantedIds, wantedNames, minStop, maxStart, fresh, newNames,
                        archiveIds, archiveNames, minStopArchive)
                    // First URL wins per channel: a later file's whole list for an already-known
                    // ID is dropped, not merged. `fresh` is per file, so one file's own entries
                    // for a channel still accumulate together.
                    for ((k, v) in fresh) if (k !in before) newById[k] = v
                    okAny = true
                } catch (_: Exception) {
                }
            }
            // When every URL failed, the previously published data, `ready` and `loadedAt` stay as
            // they were.
            if (!okAny) return@withContext false
            // Tri par départ + élagage des chevauchements : un départ qui précède de plus
            // d'une minute la fin du programme précédent est jeté.
            for (list in newById.values) {
                list.sortBy { it.start }
                var i = 1
                // After sorting, a programme starting more than 60 s before the previous kept stop
                // is removed. Example: previous stop 20:00:00; a start at 19:58:30 (90 s early) is
                // dropped, a start at 19:59:30 is kept. The index does not advance after a
                // removal, so the next entry is compared with the same kept one.
                while (i < list.size) if (list[i].start < list[i - 1].stop - 60_000) list.removeAt(i) else i++
            }
            // UNE publication atomique :
            synchronized(this@EpgRepository) {
                byId.clear(); byId.putAll(newById); idByName.clear(); idByName.putAll(newNames)
                ready = true
                loadedAt = now                  // horodatage -> détection de fraîcheur (TTL)
                loadedUrls = urls
            }
            true
        }
    }

    /** Recharge si périmé, trop vieux, ou si la liste des EPG a changé. Faible coût si déjà frais. */
    suspend fun ensureLoaded(context: Context): Boolean {
        val urls = ChannelRepository.epgUrls
        if (urls.isEmpty()) return false
        if (isFresh(urls)) return true
        val chans = ChannelRepository.channels
        // Lower-cased to match the channel attributes, which parse lower-cases too.
        val ids = chans.mapNotNull { it.tvgId?.lowercase() }.toHashSet()
        val names = chans.map { it.name.lowercase() }.toHashSet()
        // Populations en REPLAY : on élargit l'historique stocké à leur fenêtre Timeshift.
        val arch = chans.filter { it.archiveDays > 0 }
        val archIds = arch.mapNotNull { it.tvgId?.lowercase() }.toHashSet()
        val archNames = arch.map { it.name.lowercase() }.toHashSet()
        val back = (arch.maxOfOrNull { it.archiveDays } ?: 0) * 86_400_000L
        // Any failure reports false and leaves the published data unchanged.
        return try { load(context, urls, ids, names, archIds, archNames, back) }
        catch (e: Exception) { false }
    }

    /** Efface le cache (mémoire + fichiers) — force un rechargement complet. */
    fun clearCache(context: Context) {
        synchronized(this) { byId.clear(); idByName.clear(); ready = false; loadedAt = 0L; loadedUrls = emptyList() }
        try { File(context.cacheDir, "epg").deleteRecursively() } catch (_: Exception) {}
    }

    // --- décalage utilisateur (« EPG en avance / en retard ») -----------------------------
    // Surcoût nul : on lit un long, on translate par copy() uniquement lorsque l’on touche
    // réellement un programme visible. Offset nul → aucun objet alloué.
    private fun shift(): Long = Settings.epgOffsetMinutes * 60_000L
    /**
     * Returns the same instance when there is no offset, so no copy is allocated.
     */
    private fun Programme.shifted(s: Long) = if (s == 0L) this else copy(start = start + s, stop = stop + s)

    private fun programmesOf(channel: Channel): List<Programme>? = synchronized(this) {
        val id = channel.tvgId?.lowercase()?.takeIf { it.isNotBlank() }
            ?: idByName[channel.name.lowercase()]
        // A tvgId that has no programmes falls back to the display-name mapping.
        id?.let { byId[it] } ?: idByName[channel.name.lowercase()]?.let { byId[it] }
    }

    fun nowNext(channel: Channel, at: Long = System.currentTimeMillis()): NowNext {
        val list = programmesOf(channel) ?: return NowNext(null, null)
        // Stored times stay raw and the query time is moved back instead. Example with a +5 min
        // offset: raw 20:00–21:00 is shown as 20:05–21:05, and at 21:02 the lookup uses 20:57, so
        // it is still the current programme.
        val s = shift(); val t = at - s
        var now: Programme? = null; var next: Programme? = null; var afterNext: Programme? = null
        for (p in list) {
            when {
                // The list is sorted by start, so `next` and `afterNext` are the first two programmes
                // starting after t. When two entries both cover t, the later one wins.
                p.start <= t && t < p.stop -> now = p
                p.start > t && next == null -> next = p
                p.start > t && afterNext == null -> { afterNext = p; break }
            }
        }
        return NowNext(now?.shifted(s), next?.shifted(s), afterNext?.shifted(s))
    }

    /** Émissions chevauchant une plage. */
    fun programmes(channel: Channel, from: Long, to: Long): List<Programme> {
        val list = programmesOf(channel) ?: return emptyList()
        val s = shift(); val f = from - s; val t = to - s
        return list.asSequence()
            .filter { it.stop > f && it.start < t }.map { p -> p.shifted(s) }.toList()
    }

    /**
     * Pour TOUTES les chaînes d’un coup : l’émission COURANTE + celles qui commencent
     * dans les horizonMs à venir. Mêmes décalages que nowNext — ready/byId untouchés.
     */
    fun upcomingAll(channels: List<Channel>, horizonMs: Long = 86_400_000L): List<Pair<Channel, Programme>> {
        val s = shift(); val t = System.currentTimeMillis() - s; val end = t + horizonMs
        val out = ArrayList<Pair<Channel, Programme>>()
        for (ch in channels) {
            val list = programmesOf(ch) ?: continue
            for (p in list) {
                when {
                    // The break on the next branch depends on the start order set in load.
                    p.stop <= t -> continue      // passé
                    p.start < end -> out.add(ch to p.shifted(s))    // courant + futur, à plat
                    else -> break                // au-delà de la fenêtre : trié, on n’avance plus
                }
            }
        }
        return out
    }

    /** Émissions à partir de maintenant. */
    fun upcoming(channel: Channel, at: Long = System.currentTimeMillis(), max: Int = 12): List<Programme> {
        val list = programmesOf(channel) ?: return emptyList()
        val s = shift(); val t = at - s
        // take runs after the filter, so `max` counts only programmes not yet over, in start
        // order.
        return list.asSequence()
            .filter { it.stop > t }.take(max).map { p -> p.shifted(s) }.toList()
    }

    // --- téléchargement + cache disque -----------------------------------------------------
    private fun cached(context: Context, url: String, index: Int): File {
        val dir = File(context.cacheDir, "epg").apply { mkdirs() }
        val f = File(dir, "epg_${Integer.toHexString(url.hashCode())}.xml")
        if (f.exists() && System.currentTimeMillis() - f.lastModified() < TTL_MS && f.length() >= 2048)
            return f
        val req = Request.Builder().url(url)
            .header("User-Agent", "MyPlayer/${BuildConfig.VERSION_NAME}").build()
        // Téléchargement STREAMING vers un .tmp puis renommage + garde de taille.
        Net.client(15_000L, 120_000L).newCall(req).execute().use { resp ->
            if (resp.code >= 400) throw IllegalStateException("HTTP ${resp.code}")
            // Writing to a .tmp file keeps a cut-off download from replacing a good cached file.
            val tmp = File(dir, "epg_${Integer.toHexString(url.hashCode())}.tmp")
            val body = resp.body ?: throw IllegalStateException("HTTP ${resp.code}")
            body.byteStream().use { input ->
                tmp.outputStream().use { input.copyTo(it, bufferSize = 256 * 1024) }
            }
            if (tmp.length() < 2048) { tmp.delete(); throw IllegalStateException("EPG vide") }
            // renameTo can fail when the target already exists, so the old file is deleted and the
            // rename retried.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }   // rename (fallback si la cible existe)
        }
        return f
    }

    private fun open(file: File): InputStream {
        val raw = file.inputStream().buffered(256 * 1024)
        // mark before peeking and reset after, so the parser, or GZIPInputStream, still receives
        // the first two bytes. A plain file stream does not support mark, which is why it is
        // buffered.
        raw.mark(4)                                  // magie gzip (0x1f 0x8b)
        val b1 = raw.read(); val b2 = raw.read()
        raw.reset()
        return if (b1 == 0x1f && b2 == 0x8b) GZIPInputStream(raw, 256 * 1024) else raw
    }

    private fun parse(
        file: File, wantedIds: Set<String>, wantedNames: Set<String>,
        minStop: Long, maxStart: Long,
        ids: HashMap<String, MutableList<Programme>>, names: HashMap<String, String>,
        archiveIds: Set<String> = emptySet(), archiveNames: Set<String> = emptySet(),
        minStopArchive: Long = minStop,
    ) {
        // GARDE D'ARCHIVAGE : une chaîne dont l'identifiant figure dans archiveIds, ou dont un
        // display-name figure dans archiveNames, est stockée avec l'historique élargi
        // (minStopArchive) ; toutes les autres gardent minStop (~2 h). Un programme lu avant
        // le `<channel>` qui rattache son nom à son ID garde minStop.
        val archiveChannelIds = HashSet<String>(archiveIds)
        // SimpleDateFormat keeps mutable state, so this instance is local to one parse call and is
        // never shared between threads.
        val times = TimeParser()   // un seul TimeParser pour tout le document
        open(file).use { input ->
            val x = Xml.newPullParser()
            x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            x.setInput(input, null)
            var ev = x.eventType
            var curChan: String? = null; var progChan: String? = null
            var start = 0L; var stop = 0L
            var title: String? = null; var desc: String? = null
            var inTitle = false; var inDesc = false; var inChanName = false
            val buf = StringBuilder()
            var keep = false
            while (ev != XmlPullParser.END_DOCUMENT) {
                when (ev) {
                    XmlPullParser.START_TAG -> when (x.name) {
                        "channel" -> curChan = x.getAttributeValue(null, "id")?.lowercase()
                        "display-name" -> { if (curChan != null) { inChanName = true; buf.clear() } }
                        "programme" -> {
                            progChan = x.getAttributeValue(null, "channel")?.lowercase()
                            // Relies on the `<channel>` block coming before its programmes: a
                            // display-name match maps to an ID only once its `</display-name>` has
                            // been read. The names map is shared across URLs, so an ID mapped by
                            // an earlier file also counts here.
                            keep = progChan != null && (progChan in wantedIds || progChan in names.values)
                            if (keep) {
                                start = times.parse(x.getAttributeValue(null, "start"))
                                stop = times.parse(x.getAttributeValue(null, "stop"))
                                // Garde effective : l'élargissement d'archivage ne s'applique
                                // qu'à une chaîne déjà connue en replay ; sinon minStop.
                                val guard = if (progChan in archiveChannelIds) minStopArchive else minStop
                                // An unparsable time becomes 0, which fails these checks, so the
                                // programme is dropped. Zero-length programmes are dropped as
                                // well.
                                keep = stop > guard && start < maxStart && stop > start
                            }
                            title = null; desc = null
                        }
                        "title" -> { if (keep && title == null) { inTitle = true; buf.clear() } }
                        "desc" -> { if (keep && desc == null) { inDesc = true; buf.clear() } }
                    }
                    XmlPullParser.TEXT -> if (inChanName || inTitle || inDesc) buf.append(x.text)
                    XmlPullParser.END_TAG -> when (x.name) {
                        "channel" -> curChan = null
                        "display-name" -> if (inChanName) {
                            inChanName = false
                            val n = buf.toString().trim().lowercase()
                            curChan?.let {
                                if (n in wantedNames) {
                                    names[n] = it
                                    // Un nom en replay étend la garde d'archivage à l'ID de sa chaîne.
                                    if (n in archiveNames) archiveChannelIds.add(it)
                                }
                            }
                        }
                        "title" -> { if (inTitle) { inTitle = false; title = buf.toString().trim() } }
                        "desc" -> { if (inDesc) { inDesc = false; desc = buf.toString().trim() } }
                        "programme" -> {
                            // Programmes without a title are never stored. Only the first
                            // `<title>` and `<desc>` are kept, as enforced at the START_TAG
                            // handling.
                            if (keep && progChan != null && title != null)
                                ids.getOrPut(progChan) { mutableListOf() }.add(Programme(start, stop, title, desc))
                        }
                    }
                }
                ev = x.next()
            }
        }
    }

    /** Parse XMLTV. Formats `yyyyMMddHHmmss ±HHmm`, ou sans fuseau (UTC, complété par des zéros). */
    private class TimeParser {
        private val fmtTz = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        private val fmtNoTz = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun parse(s: String?): Long {
            if (s.isNullOrBlank()) return 0L
            val t = s.trim()
            return try {
                // Over 14 characters means a zone suffix is present, e.g. "… +0100" gives an
                // instant one hour earlier in UTC. Shorter values are read as UTC, and a 12-digit
                // value gets "00" seconds appended.
                if (t.length > 14) fmtTz.parse(t)!!.time              // porte le décalage : on garde l'heure exacte
                else fmtNoTz.parse(t.padEnd(14, '0'))!!.time
            } catch (_: Exception) { 0L }
        }
    }
}
