package eu.fenrilio.myplayer

import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Replay TV (timeshift). On remonte les programmes *passés* dans la fenêtre d’archive
 * de la chaîne et l’URL de replay suit la forme :
 *   host/timeshift/user/pass/duree_minutes/YYYY-MM-DD:HH-MM/stream_id.m3u8
 */
object Catchup {

    private val LIVE = Regex("^(.*)/live/([^/]+)/([^/]+)/(\\d+)\\.[A-Za-z0-9]+$")
    /**
     * Formats in the device's default time zone.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)

    /** Vrai si [c] a des jours d’archive et une URL live au format attendu. */
    fun supports(c: Channel) = c.archiveDays > 0 && LIVE.matches(c.url)

    /** Chaînes exposant un replay, parmi les chaînes visibles. */
    fun channelsWithArchive(): List<Channel> = ChannelRepository.visibleChannels().filter { supports(it) }

    /** URL de replay de [c] entre [startMs] et [stopMs], ou null si non supporté. */
    fun url(c: Channel, startMs: Long, stopMs: Long): String? {
        val m = LIVE.find(c.url) ?: return null
        val (host, user, pass, sid) = m.destructured
        // durée demandée bornée entre 1 min et 24 h
        val durMin = (((stopMs - startMs) / 60000L).coerceIn(1L, 24 * 60L))
        // The replay always uses ".m3u8", whatever extension the live URL had.
        return "$host/timeshift/$user/$pass/$durMin/${stamp.format(Date(startMs))}/$sid" + ".m3u8"
    }

    /** Intent de lecture du replay de [p], avec reprise mémorisée (clé distincte du direct). */
    fun playIntent(ctx: Context, c: Channel, p: Programme): Intent? {
        val u = url(c, p.start, p.stop) ?: return null
        val key = key(c, p.start)
        Resume.init(ctx)
        val sub = SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault()).format(Date(p.start)) +
            " · " + ctx.getString(R.string.catchup_kind)
        val intent = Intent(ctx, PlayerActivity::class.java)
            .putExtra("vod_url", u)
            .putExtra("vod_key", key)
            .putExtra("vod_title", p.title)
            .putExtra("vod_subtitle", "${c.name} · $sub")
            .putExtra("vod_poster", c.logo)
        // With no saved position, playback starts at 0.
        return intent.putExtra("vod_start", Resume.get(key)?.positionMs ?: 0L)
    }

    /** Clé stable (par diffusion) du replay de [startMs] sur [c]. */
    fun key(c: Channel, startMs: Long) =
        "c:${LIVE.find(c.url)?.groupValues?.get(4) ?: c.number}:$startMs"

    /** Programmes passés encore rejouables, du plus récent au plus ancien. */
    fun programmes(c: Channel, now: Long = System.currentTimeMillis()): List<Programme> {
        if (!supports(c)) return emptyList()
        // Archive start. For 7 days this is now minus 604,800,000 ms, computed in Long.
        val from = now - c.archiveDays * 86_400_000L
        return EpgRepository.programmes(c, from, now)
            .filter { it.start >= from && it.start < now - 60_000 }  // démarrés depuis plus d’une minute
            .sortedByDescending { it.start }
    }

    /** Départs des diffusions rejouables de [c] sur l’intervalle [from,to[. */
    fun starts(c: Channel, from: Long, to: Long, now: Long = System.currentTimeMillis()): Set<Long> {
        if (!supports(c)) return emptySet()
        val minStart = now - c.archiveDays * 86_400_000L
        // The query is clamped to the archive window and to now. Programmes that overlap the edges
        // are then dropped by their start time.
        return EpgRepository.programmes(c, max(from, minStart), min(to, now))
            .asSequence()
            .filter { it.start >= minStart && it.start < now - 60_000 }
            .map { it.start }
            .toSet()
    }
}
