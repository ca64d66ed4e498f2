package eu.fenrilio.myplayer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Rappels « ⏰ prochain début » persistés dans les SharedPreferences. */
object Reminders {

    data class Reminder(
        val channelKey: String, val channel: String,
        val start: Long, val stop: Long, val title: String,
        val fired: Boolean = false
    )

    private lateinit var prefs: SharedPreferences
    private val list = java.util.ArrayList<Reminder>()
    private const val LEAD_MS = 60_000L // notif ~1 min avant le début

    /** Charge les rappels persistés (une seule fois). */
    fun init(context: Context) {
        // Later calls keep the list already in memory.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("reminders", Context.MODE_PRIVATE)
        try {
            val arr = org.json.JSONArray(prefs.getString("list", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list += Reminder(
                    o.getString("key"), o.optString("channel"),
                    o.getLong("start"), o.optLong("stop"), o.optString("title"),
                    o.optBoolean("fired")
                )
            }
        } catch (_: Exception) { /* JSON corrompu → on garde ce qui a été lu, ne crashe pas */ }
        // prefs is already set here, so any entries purged at load are saved back.
        purge()   // jette les rappels déjà passés
    }

    fun has(channelKey: String, start: Long): Boolean = list.any { it.channelKey == channelKey && it.start == start }

    /** Débuts des rappels armés pour une chaîne. */
    fun startsFor(channelKey: String): Set<Long> =
        list.filter { it.channelKey == channelKey }.map { it.start }.toSet()

    /** Bascule : ajoute si absent, retire si présent. Retourne true si ajouté. */
    fun toggle(r: Reminder): Boolean {
        // A reminder is identified by channelKey plus start. Removing drops every duplicate of
        // that pair.
        return if (has(r.channelKey, r.start)) {
            list.removeAll { it.channelKey == r.channelKey && it.start == r.start }
            save(); false
        } else {
            list += r; save(); true
        }
    }

    fun all(): List<Reminder> = list.sortedBy { it.start }

    /** Rappels à notifier maintenant : pas encore tirés, dont le début est dans la fenêtre imminente
     *  (ou passé de moins de 10 min). MARQUÉS tirés en même temps, pour ne jamais notifier deux fois. */
    fun due(now: Long = System.currentTimeMillis()): List<Reminder> {
        purge(now)
        // The window opens LEAD_MS before the start and closes 10 min after it. With a start at
        // 12:00:00, calls between 11:59:00 and 12:09:59.999 match.
        val d = list.filter { !it.fired && it.start - now <= LEAD_MS && now - it.start < 600_000L }
        if (d.isNotEmpty()) {
            // Lookup relies on data-class equality, so the first stored entry equal to r is
            // replaced by its fired copy. The returned list still holds the unfired copies.
            d.forEach { r -> list.indexOf(r).takeIf { it >= 0 }?.let { list[it] = r.copy(fired = true) } }
            save()
        }
        return d
    }

    /** Jette les rappels dont l'émission est terminée. */
    private fun purge(now: Long = System.currentTimeMillis()) {
        // Fin inconnue (stop = 0) → on suppose 1 h après le début.
        if (list.removeAll { (if (it.stop > 0) it.stop else it.start + 3_600_000L) < now }) save()
    }

    private fun save() {
        // Before init there is nowhere to persist, so changes stay in memory only.
        if (!::prefs.isInitialized) return
        val a = org.json.JSONArray()
        for (r in list) a.put(JSONObject().put("key", r.channelKey).put("channel", r.channel)
            .put("start", r.start).put("stop", r.stop).put("title", r.title).put("fired", r.fired))
        prefs.edit().putString("list", a.toString()).apply()
    }
}
