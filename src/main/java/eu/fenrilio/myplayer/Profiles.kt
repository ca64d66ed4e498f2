/*
 * Keeps an in-memory list of up to MAX user profiles, persisted as a JSON array string under
 * "list" in the "profiles" preferences, with the current and auto-select ids stored beside it.
 * init must run first: it opens the preferences, loads the list and creates the main profile when
 * the store is empty, and most other members read prefs or current, so they depend on it. Every
 * add, update and removal is followed by save. select rebinds the Settings, channel, catalog and
 * resume stores to the chosen profile. Junior profiles add PIN checks, a bedtime window and
 * allow-lists that filter groups and categories.
 */
package eu.fenrilio.myplayer

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import java.security.MessageDigest
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profiluri de utilizator pe aparat: fiecare profil are propriile preferințe
 * settings/channels/catalog/resume, cu sufixul _p<id>; profilul principal
 * (id 1) nu are sufix.
 */
object Profiles {

    data class Profile(
        val id: Int, val name: String,
        val avatar: Int = 0, val color: Int = 0,
        val kid: Boolean = false,
        val pinHash: String? = null,
        val allowedGroups: Set<String> = emptySet(),
        val allowedMovieCats: Set<String> = emptySet(),
        val allowedSeriesCats: Set<String> = emptySet(),
        val bedtime: String = ""
    ) {
        /**
         * Profile 1 keeps the unsuffixed preference names; profile 7 gives "_p7".
         */
        val suffix get() = if (id == MAIN_ID) "" else "_p$id"
        /**
         * A blank stored hash counts as no PIN, matching load, which turns "" into null.
         */
        val hasPin get() = !pinHash.isNullOrBlank()
    }

    const val MAIN_ID = 1
    /**
     * Checked only in add; load accepts whatever count is stored.
     */
    const val MAX = 5

    /** Avataruri disponibile, cu numele lor în AVATAR_NAMES. */
    val AVATARS = intArrayOf(
        R.drawable.ic_person, R.drawable.ic_tv, R.drawable.ic_star, R.drawable.ic_gamepad,
        R.drawable.ic_hd, R.drawable.ic_palette, R.drawable.ic_guide, R.drawable.ic_play,
        R.drawable.ic_home, R.drawable.ic_shield
    )
    /**
     * Indexed in parallel with AVATARS, so both arrays must keep the same order and length.
     */
    val AVATAR_NAMES = intArrayOf(
        R.string.avatar_person, R.string.avatar_tv, R.string.avatar_star, R.string.avatar_gamepad,
        R.string.avatar_hd, R.string.avatar_palette, R.string.avatar_guide, R.string.avatar_play,
        R.string.avatar_home, R.string.avatar_shield)

    val COLORS = intArrayOf(0xFF4D8DFF.toInt(), 0xFFF5C518.toInt(), 0xFF3DD68C.toInt(),
        0xFFFF6B6B.toInt(), 0xFFB388FF.toInt(), 0xFF4FC3F7.toInt(), 0xFFFF8A65.toInt(), 0xFFEC407A.toInt())
    /**
     * Paired by index with COLORS in the same way.
     */
    val COLOR_NAMES = intArrayOf(R.string.color_blue, R.string.color_yellow, R.string.color_green,
        R.string.color_coral, R.string.color_purple, R.string.color_cyan, R.string.color_orange, R.string.color_pink)

    private lateinit var prefs: SharedPreferences
    /**
     * Mirror of the stored JSON; all() returns a copy, so callers cannot change it directly.
     */
    private val list = mutableListOf<Profile>()

    var currentId: Int
        get() = prefs.getInt("current", MAIN_ID)
        /**
         * Only init and select change the active profile; apply writes in the background.
         */
        private set(v) { prefs.edit().putInt("current", v).apply() }
    var autoId: Int
        get() = prefs.getInt("auto", MAIN_ID)
        set(v) { prefs.edit().putInt("auto", v).apply() }

    fun init(context: Context) {
        // Later calls do nothing, so the first Context's application context is kept and the list
        // is not reloaded.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("profiles", Context.MODE_PRIVATE)
        load()
        if (list.isEmpty()) {   // prima rulare: se creează profilul principal
            list.add(Profile(MAIN_ID, context.getString(R.string.profile_main)))
            save()
            currentId = MAIN_ID; autoId = MAIN_ID
        }
    }

    fun all(): List<Profile> = list.toList()
    fun get(id: Int) = list.firstOrNull { it.id == id }
    /**
     * Falls back to the first profile if the stored id no longer exists, and throws if the list is
     * empty.
     */
    val current: Profile get() = get(currentId) ?: list.first()
    /**
     * Checks initialization first, so it returns false instead of reading prefs before init.
     */
    val isKid: Boolean get() = ::prefs.isInitialized && current.kid

    /** Sufixul profilului curent; gol înainte de init. */
    val suffix: String get() = if (::prefs.isInitialized) current.suffix else ""

    /** Alegerea profilului la deschidere: dacă nu există autoselect valid. */
    fun needsChooser(): Boolean = list.size > 1 && (autoId == 0 || get(autoId) == null)

    fun add(context: Context, name: String): Profile? {
        if (list.size >= MAX) return null
        // The new id is one past the highest existing id, so ids 1, 2, 4 give 5, and a removed id
        // is reused only if it was the highest.
        var id = (list.maxOfOrNull { it.id } ?: MAIN_ID) + 1
        // Keeps new ids above MAIN_ID even if only lower ids are stored.
        if (id <= MAIN_ID) id = MAIN_ID + 1
        // Blank names become "Profil <id>"; avatar and colour come from id modulo array size, e.g.
        // id 12 gets avatar 2 and colour 4.
        val p = Profile(id, name.trim().ifBlank { "Profil $id" },
            avatar = id % AVATARS.size, color = id % COLORS.size)
        list.add(p); save()
        // Runs after the list is saved, seeding the new profile's suffixed settings.
        Settings.seedProfile(context, p.suffix)
        return p
    }

    fun update(p: Profile) {
        val i = list.indexOfFirst { it.id == p.id }
        // Unknown ids are ignored, so update never adds a profile.
        if (i >= 0) { list[i] = p; save() }
    }

    fun remove(context: Context, id: Int) {
        if (id == MAIN_ID) return
        val p = get(id) ?: return
        // The list is saved before the profile's four suffixed preference files are deleted;
        // deletion failures are swallowed.
        list.removeAll { it.id == id }; save()
        for (base in listOf("settings", "channels", "catalog", "resume"))
            try { context.deleteSharedPreferences(base + p.suffix) } catch (_: Exception) {}
        // Resetting to 0 makes needsChooser ask again while several profiles remain.
        if (autoId == id) autoId = 0
        // Runs after removal, so an active profile that was removed falls back to main and the
        // stores are rebound.
        if (currentId == id) select(context, MAIN_ID)
    }

    /** Aplică profilul: leagă Settings/ChannelRepository/CatalogRepository/Resume. */
    fun select(context: Context, id: Int) {
        // An unknown id leaves the current profile and all bindings unchanged.
        if (get(id) == null) return
        val changed = id != currentId
        currentId = id
        // The stores are rebound even when the id did not change; only touchUi is limited to an
        // actual switch.
        Settings.bindProfile(context); ChannelRepository.bindProfile(context)
        CatalogRepository.bindProfile(context); Resume.bindProfile(context)
        if (changed) Settings.touchUi()
    }

    // ---- PIN / juniori ----
    fun hash(pin: String): String {
        // The PIN is prefixed with a fixed string before SHA-256, and the digest is written as 64
        // lower-case hex characters.
        val d = MessageDigest.getInstance("SHA-256").digest("myplayer:$pin".toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }
    /**
     * A profile without a PIN never passes, whatever is typed.
     */
    fun checkPin(p: Profile, pin: String) = p.hasPin && p.pinHash == hash(pin)

    /** Profil curent junior cu PIN: cere PIN-ul înainte de onOk. */
    fun requireAdult(activity: AppCompatActivity, onOk: () -> Unit) {
        val p = current
        // Non-junior profiles, and juniors without a PIN, run onOk at once with no dialog.
        if (!p.kid || !p.hasPin) return onOk()
        PinDialogs.askLocal(activity,
            activity.getString(R.string.profile_pin_title, p.name), { pin -> checkPin(p, pin) }, onOk)
    }

    /** Cere PIN-ul oricărui profil junior cu PIN; fără astfel de profiluri, continuă direct. */
    fun requireParent(activity: AppCompatActivity, onOk: () -> Unit) {
        val kids = list.filter { it.kid && it.hasPin }
        if (kids.isEmpty()) return onOk()
        // Any junior profile's PIN is accepted, not only the current profile's PIN.
        PinDialogs.askLocal(activity,
            activity.getString(R.string.profile_pin_parent), { pin -> kids.any { checkPin(it, pin) } }, onOk)
    }

    /** Ora de culcare a profilului junior curent a fost atinsă. */
    fun bedtimeReached(): Boolean {
        val p = current
        if (!p.kid || p.bedtime.isBlank()) return false
        val cal = Calendar.getInstance()
        // Minutes since midnight, e.g. 21:30 gives 1290.
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val parts = p.bedtime.split(':')
        // Missing or non-numeric parts count as 0, so "21" gives 1260. With a bedtime of 21:00,
        // 22:15 (1335) and 04:59 (299) both return true, and 05:00 returns false.
        val limit = (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 +
                (parts.getOrNull(1)?.toIntOrNull() ?: 0)
        // fereastra: de la limită până la 05:00 dimineața
        return now >= limit || now < 5 * 60
    }

    fun groupAllowed(group: String): Boolean {
        // Non-junior profiles and juniors with an empty allow-list see everything; otherwise the
        // name must match exactly.
        val p = current; return !p.kid || p.allowedGroups.isEmpty() || group in p.allowedGroups
    }
    fun movieCatAllowed(id: String): Boolean {
        // Same rule as groupAllowed, applied to movie and series category ids.
        val p = current; return !p.kid || p.allowedMovieCats.isEmpty() || id in p.allowedMovieCats
    }
    fun seriesCatAllowed(id: String): Boolean {
        val p = current; return !p.kid || p.allowedSeriesCats.isEmpty() || id in p.allowedSeriesCats
    }

    // ---- persistenta lista ----
    private fun load() {
        // Cleared first; a parse error is swallowed, leaving only the profiles read before it.
        list.clear()
        try {
            val arr = JSONArray(prefs.getString("list", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A missing "id" throws and stops loading, while the other fields fall back to
                // defaults and an empty "pin" becomes null.
                list.add(Profile(o.getInt("id"), o.optString("name"),
                    o.optInt("avatar"), o.optInt("color"), o.optBoolean("kid"),
                    o.optString("pin").ifBlank { null }, loadSet(o, "groups"),
                    loadSet(o, "mcats"), loadSet(o, "scats"), o.optString("bedtime")))
            }
        } catch (_: Exception) {}
    }
    private fun loadSet(o: JSONObject, k: String): Set<String> {
        val a = o.optJSONArray(k) ?: return emptySet()
        // Duplicate entries collapse in toSet.
        return (0 until a.length()).map { a.getString(it) }.toSet()
    }
    private fun save() {
        val arr = JSONArray()
        list.forEach {
            // These keys must match the ones load reads; a null pin hash is stored as "".
            arr.put(JSONObject().put("id", it.id).put("name", it.name)
                .put("avatar", it.avatar).put("color", it.color)
                .put("kid", it.kid).put("pin", it.pinHash ?: "")
                .put("groups", JSONArray(it.allowedGroups.toList()))
                .put("mcats", JSONArray(it.allowedMovieCats.toList()))
                .put("scats", JSONArray(it.allowedSeriesCats.toList()))
                .put("bedtime", it.bedtime))
        }
        // The whole list is rewritten on every save.
        prefs.edit().putString("list", arr.toString()).apply()
    }
}
