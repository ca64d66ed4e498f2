package eu.fenrilio.myplayer

import android.content.Context
import android.content.SharedPreferences

/** Memoria de reproducción: posición por vídeo, marcas de visto y el último
 *  episodio reproducido de cada serie. Persistente en SharedPreferences. */
object Resume {

    data class Pos(val positionMs: Long, val durationMs: Long, val at: Long) {
        val percent: Int
            get() = if (durationMs > 0) ((positionMs * 100 / durationMs).toInt()).coerceIn(0, 100) else 0
        /** Por encima del 92 % se considera visto y se borra la posición. */
        val finished: Boolean get() = durationMs > 0 && positionMs >= durationMs * 0.92
    }

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Binds only once. A profile change needs bindProfile.
        if (!::prefs.isInitialized) bindProfile(context)
    }

    /** (Re)vincula al fichero de progreso del perfil activo. */
    fun bindProfile(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences("resume" + Profiles.suffix, Context.MODE_PRIVATE)
    }

    fun get(key: String): Pos? {
        val s = prefs.getString(key, null) ?: return null
        val p = s.split('|')
        if (p.size != 3) return null
        return Pos(p[0].toLongOrNull() ?: 0, p[1].toLongOrNull() ?: 0, p[2].toLongOrNull() ?: 0)
    }

    fun save(key: String, positionMs: Long, durationMs: Long) {
        val pos = Pos(positionMs, durationMs, System.currentTimeMillis())
        // Positions under 30 s, or at least 92 % of the length, drop any saved position. For
        // 3,600,000 ms, finished starts at 3,312,000.
        if (pos.finished || positionMs < 30_000) {
            // Terminado o recién empezado: sin marca de "continuar".
            prefs.edit().remove(key).apply()
            if (pos.finished) markWatched(key)
        } else {
            // Stored as "position|duration|at". get() rejects any other field count and reads
            // unparsable numbers as 0.
            prefs.edit().putString(key, "$positionMs|$durationMs|${pos.at}").apply()
        }
    }

    fun clear(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun isWatched(key: String): Boolean =
        (prefs.getStringSet("watched", emptySet()) ?: emptySet()).contains(key)

    fun markWatched(key: String, watched: Boolean = true) {
        // Copies the stored set before changing it, because SharedPreferences does not allow the
        // set it returns to be modified.
        val set = (prefs.getStringSet("watched", emptySet()) ?: emptySet()).toMutableSet()
        if (watched) set.add(key) else set.remove(key)
        prefs.edit().putStringSet("watched", set).apply()
    }

    fun setLastEpisode(seriesKey: String, episodeKey: String) {
        prefs.edit().putString("last:$seriesKey", episodeKey).apply()
    }

    fun lastEpisode(seriesKey: String): String? = prefs.getString("last:$seriesKey", null)

    /** Marcas en curso (vistas a medias), ordenadas por reproducción reciente. */
    fun inProgress(): List<Pair<String, Pos>> =
        prefs.all.entries
            .filter { (k, v) -> (k.startsWith("m:") || k.startsWith("e:")) && v is String }
            .mapNotNull { (k, _) -> get(k)?.let { k to it } }
            .sortedByDescending { it.second.at }
}
