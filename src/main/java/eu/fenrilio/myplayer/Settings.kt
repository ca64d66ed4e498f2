package eu.fenrilio.myplayer

import android.content.Context
import android.content.SharedPreferences

/**
 * Reading or writing any setting before init() throws, because prefs is lateinit. Only keys that
 * go through str/bool/int/put or searchHistory can follow the active profile; lastGroup,
 * lockedGroups and the branding fields always use the shared file.
 */
object Settings {
    private const val PREFS = "settings"
    private lateinit var prefs: SharedPreferences

    // settings that can differ per profile are written to that profile’s own store
    // ("settings" + profile suffix); everything else stays on the shared file
    private lateinit var profilePrefs: SharedPreferences
    /**
     * Only these keys are routed to the profile store by sp(); any other key is read and written
     * on the shared file. A key added here loses its earlier value for non-default profiles, since
     * their store has never held it.
     */
    private val PROFILE_KEYS = setOf(
        "theme", "start_mode", "audio_lang", "subtitle_lang",
        "hidden_groups", "search_history"
    )

    fun init(context: Context) {
        // Repeat calls are no-ops, so a later init() never re-binds the profile; call
        // bindProfile() to switch profiles.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Profiles must be initialised before bindProfile(), which reads Profiles.suffix.
        Profiles.init(context.applicationContext)
        bindProfile(context)
    }

    /** Re-point per-profile settings at the active profile’s own store. */
    fun bindProfile(context: Context) {
        val sfx = Profiles.suffix
        // An empty suffix binds the profile store to the shared file itself, so profile keys and
        // shared keys then live in one file.
        profilePrefs = if (sfx.isEmpty()) prefs
            else context.applicationContext.getSharedPreferences("$PREFS$sfx", Context.MODE_PRIVATE)
    }

    /** Seed a new profile’s overrides from what the user had (theme/start only). */
    fun seedProfile(context: Context, suffix: String) {
        // An empty suffix would target the shared file, so nothing is seeded in that case.
        if (suffix.isEmpty()) return
        // theme and startMode are read through sp(), so they come from whichever profile is bound
        // now. Call this before bindProfile() switches to the new profile. Existing values in that
        // store are overwritten.
        context.applicationContext.getSharedPreferences("$PREFS$suffix", Context.MODE_PRIVATE).edit()
            .putString("theme", theme).putString("start_mode", startMode).apply()
    }

    /**
     * Until profilePrefs is bound, profile keys fall back to the shared file.
     */
    private fun sp(k: String): SharedPreferences =
        if (::profilePrefs.isInitialized && k in PROFILE_KEYS) profilePrefs else prefs

    /** Nombre qui change quand un réglage UI s'applique (observé par les écrans). */
    @Volatile var uiVersion = 0
        private set

    /**
     * Only theme, textScale, animations, touchUi() and reset() bump uiVersion; other setters leave
     * it unchanged.
     */
    fun touchUi() { uiVersion++ }

    // ---------- Apparence ----------
    var theme: String
        get() = str("theme", "night")
        set(v) { put("theme", v); uiVersion++ }

    /**
     * An unknown or empty theme value falls back to the default night style.
     */
    fun themeRes(): Int = when (theme) {
        "light" -> R.style.Theme_MyPlayer_Light
        "slate" -> R.style.Theme_MyPlayer_Slate
        "stade" -> R.style.Theme_MyPlayer_Stade
        else -> R.style.Theme_MyPlayer
    }

    /**
     * Stored as a string. A value that fails to parse reads back as 1f.
     */
    var textScale: Float
        get() = str("text_scale", "1").toFloatOrNull() ?: 1f
        set(v) { put("text_scale", v.toString()); uiVersion++ }

    // Mode d'animation : full / reduced / none
    var animations: String
        get() = str("animations", "full")
        set(v) { put("animations", v); uiVersion++ }

    /**
     * For example, base 300 ms gives 300 with "full", 150 with "reduced" and 0 with "none". Any
     * unknown mode counts as full.
     */
    fun animMs(base: Long): Long = when (animations) {
        "none" -> 0L
        "reduced" -> base / 2
        else -> base
    }

    /**
     * Only the part above 1 is halved: with base 1.05, "reduced" gives 1.025. "none" gives 1,
     * meaning no enlargement.
     */
    fun focusScale(base: Float = 1.05f): Float = when (animations) {
        "none" -> 1f
        "reduced" -> 1f + (base - 1f) / 2
        else -> base
    }

    var showLogos: Boolean
        get() = bool("show_logos", true)
        set(v) { put("show_logos", v) }

    // Densité des listes : comfortable / compact
    var density: String
        get() = str("density", "comfortable")
        set(v) { put("density", v) }

    // Configurable home widgets
    var showClock: Boolean
        get() = bool("show_clock", true)
        set(v) { put("show_clock", v) }

    var showGreeting: Boolean
        get() = bool("show_greeting", true)
        set(v) { put("show_greeting", v) }

    var showNowInList: Boolean
        get() = bool("show_now", true)
        set(v) { put("show_now", v) }

    var showKeyHints: Boolean
        get() = bool("show_hints", true)
        set(v) { put("show_hints", v) }

    // Ecran au lancement : hub / list / last
    var startMode: String
        get() = str("start_mode", "hub")
        set(v) { put("start_mode", v) }

    // Delai d'affichage de l'OSD, en secondes
    var osdSeconds: Int
        get() = int("osd_seconds", 5)
        set(v) { put("osd_seconds", v) }

    // Ratio video : fit (letterbox) / zoom (recadre) / fill (etire)
    var aspect: String
        get() = str("aspect", "fit")
        set(v) { put("aspect", v) }

    // Repli automatique matériel → logiciel en cas d'erreur décodeur
    var decoderFallback: Boolean
        get() = bool("decoder_fallback", true)
        set(v) { put("decoder_fallback", v) }

    // Tampon réseau (buffer) : low / normal / high / max.
    var buffer: String
        get() = str("buffer", "normal")
        set(v) { put("buffer", v) }

    /** minBuffer, maxBuffer (ms) et seuils de rebuffer selon le tampon. */
    fun bufferMs(): IntArray = when (buffer) {
        // low : ~15 s de vidéo au plus
        "low" -> intArrayOf(4000, 15000, 1000, 2000)
        "max" -> intArrayOf(30000, 120000, 4000, 8000)
        "high" -> intArrayOf(15000, 60000, 2500, 5000)
        // normal : défaut
        else -> intArrayOf(8000, 30000, 1500, 3000)
    }

    // Reconnexion auto : nombre de tentatives
    var retries: Int
        get() = int("retries", 4)
        set(v) { put("retries", v) }

    // ---------- Audio ----------
    // Mode de sortie audio ("" par défaut).
    var audioMode: String
        get() = str("audio_out", "")
        set(v) { put("audio_out", v) }

    /** Réglage de test audio, vide par défaut. */
    val audioTestCaps: String
        get() = str("audio_test_caps", "")

    /** Journal détaillé du lecteur, actif si player_log vaut "1". */
    val playerLog: Boolean
        get() = str("player_log", "") == "1"

    var audioLastStart: String
        get() = str("audio_last", "")
        set(v) { put("audio_last", v) }

    var audioLastOk: Boolean
        get() = bool("audio_last_ok", true)
        set(v) { put("audio_last_ok", v) }

    // Note de repli audio
    var audioFallbackNote: String
        get() = str("audio_fallback", "")
        set(v) { put("audio_fallback", v) }

    // Langues préférées ("" = langage par défaut). "off" = jamais de sous-titre par défaut.
    var audioLang: String
        get() = str("audio_lang", "")
        set(v) { put("audio_lang", v) }

    var subtitleLang: String
        get() = str("subtitle_lang", "off")
        set(v) { put("subtitle_lang", v) }

    // ---------- Extinction programmée (session) ----------
    // `sleepAt` = moment cible en epoch ms ; 0 = désactivé.
    // `sleepMinutes` = durée choisie dans le menu ; 0 = désactivé.
    @Volatile var sleepAt: Long = 0L
        private set

    @Volatile var sleepMinutes: Int = 0
        private set

    /**
     * Arme (minutes > 0) ou désarme (0) l'extinction programmée.
     */
    fun setSleep(minutes: Int) {
        sleepMinutes = minutes
        // The Long literal keeps the product from overflowing Int. For example, 30 minutes arms
        // now + 1,800,000 ms. A negative value disarms sleepAt but is still stored in
        // sleepMinutes.
        sleepAt = if (minutes <= 0) 0L else System.currentTimeMillis() + minutes * 60_000L
    }

    /** Désarme l'extinction programmée. */
    fun clearSleep() {
        sleepMinutes = 0
        sleepAt = 0L
    }

    // ---------- Groupes & zapping ----------
    // Groupe affiché au lancement : "fav_or_all" (défaut), "all", ou "last".
    var startGroup: String
        get() = str("start_group", GROUP_START_FAV)
        set(v) { put("start_group", v) }

    // Dernier groupe consulté (pour réouvrir au même endroit) — global (l'état de la box).
    var lastGroup: String?
        get() = prefs.getString("last_group", null)
        set(v) { prefs.edit().putString("last_group", v ?: "").apply() }

    // Ordre d'affichage des groupes : "playlist" (ordre m3u, défaut) ou "alpha".
    var groupOrder: String
        get() = str("group_order", ORDER_PLAYLIST)
        set(v) { put("group_order", v) }

    // Groupes masqués (exclus de l'accueil et du zapping) — par profil (chacun les siens).
    var hiddenGroups: Set<String>
        get() = sp("hidden_groups").getStringSet("hidden_groups", emptySet()) ?: emptySet()
        set(v) { sp("hidden_groups").edit().putStringSet("hidden_groups", v.toSet()).apply() }

    // Périmètre du zapping CH−/CH+ : "group" (groupe courant), "favorites", ou "all".
    var zapScope: String
        get() = str("zap_scope", ZAP_GROUP)
        set(v) { put("zap_scope", v) }

    // CH+ en fin de périmètre reboucle au début (défaut true).
    var circularZap: Boolean
        get() = bool("circular_zap", true)
        set(v) { put("circular_zap", v) }

    // Délai de saisie d'un numéro de chaîne, en ms (défaut 2000).
    var numberDelayMs: Int
        get() = int("number_delay", 2000)
        set(v) { put("number_delay", v) }

    // ---------- Bibliothèque VOD/Séries ----------
    // Afficher les films / séries dans l’accueil.
    var showVod: Boolean
        get() = bool("show_vod", true)
        set(v) { put("show_vod", v) }

    // « Continuer à regarder » (reprise VOD/séries).
    var showContinue: Boolean
        get() = bool("show_continue", true)
        set(v) { put("show_continue", v) }

    // Lecture automatique de l’épisode suivant d’une série.
    var autoNextEpisode: Boolean
        get() = bool("auto_next", true)
        set(v) { put("auto_next", v) }

    // Contrôle parental : masquer le contenu pour adultes dans la bibliothèque (cf. adultUnlocked).
    var hideAdult: Boolean
        get() = bool("hide_adult", true)
        set(v) { put("hide_adult", v) }

    // Tri VOD/Séries : recent (récents d’abord) / az (A→Z) / rating (meilleures notes).
    var vodSort: String
        get() = str("vod_sort", VOD_SORT_RECENT)
        set(v) { put("vod_sort", v) }

    // Dernier onglet ouvert entre Direct / VOD / Séries (persistant).
    var lastSection: String
        get() = str("last_section", "live")
        set(v) { put("last_section", v) }

    // Historique des recherches (par profil), séparé par \u0001, les plus récentes en tête.
    var searchHistory: List<String>
        get() {
            val raw = sp("search_history").getString("search_history", "") ?: ""
            // An empty store splits into one blank entry, which is filtered out, so the list is
            // empty.
            return raw.split('\u0001').filter { it.isNotBlank() }
        }
        private set(v) { put("search_history", v.joinToString("\u0001")) }

    fun addSearch(q: String) {
        // Blank queries are ignored. The stored entry is the trimmed text.
        val t = q.trim(); if (t.isEmpty()) return
        // Duplicates are dropped case-insensitively, so "News" replaces an earlier "news".
        val cur = searchHistory.filterNot { it.equals(t, ignoreCase = true) }
        // The newest entry goes first and at most 10 are kept; the oldest are dropped.
        searchHistory = (listOf(t) + cur).take(10)
    }

    /**
     * Unlike addSearch, removal uses an exact, case-sensitive match against the stored text.
     */
    fun removeSearch(q: String) { searchHistory = searchHistory.filterNot { it == q } }

    // Décalage horaire du guide TV (±minutes).
    var epgOffsetMinutes: Int
        get() = int("epg_offset", 0)
        set(v) { put("epg_offset", v) }

    // Groupes verrouillés par PIN ; « déverrouiller » les laisse visibles pour la session
    // (cf. groupsUnlocked).
    var lockedGroups: Set<String>
        get() = prefs.getStringSet("locked_groups", emptySet()) ?: emptySet()
        set(v) { prefs.edit().putStringSet("locked_groups", v.toSet()).apply() }

    /** Vrai si un groupe est verrouillé ET non encore déverrouillé pour cette session. */
    fun isGroupLocked(group: String): Boolean = !groupsUnlocked && group in lockedGroups

    // ---------- DNS personnalisé ----------
    // Mode du résolveur DNS ("" par défaut).
    var dnsMode: String
        get() = str("dns_mode", Net.DNS_SYSTEM)
        set(v) { put("dns_mode", v) }

    // URL du fournisseur DoH personnalisé
    var dnsCustomUrl: String
        get() = str("dns_custom_url", "")
        set(v) { put("dns_custom_url", v) }

    // Service DoH interrogé par le diagnostic (comparaison avec le DNS système).
    var diagDohUrl: String
        get() = str("diag_doh_url", "https://1.1.1.1/dns-query")
        set(v) { put("diag_doh_url", v) }

    // ---------- User-agent ----------
    // Identité réseau envoyée aux flux. "" = user-agent de l’app (par défaut) ; sinon une clé de
    // préréglage : "vlc" / "kodi" / "browser".
    var userAgentPreset: String
        get() = str("user_agent", UA_DEFAULT)
        set(v) { put("user_agent", v) }

    /** Le user-agent réel à appliquer, selon le préréglage. */
    fun userAgent(): String = when (userAgentPreset) {
        "vlc" -> "VLC/3.0.18 LibVLC/3.0.18"
        "kodi" -> "Kodi/20.2 (Linux; Android 11) Android/11"
        "browser" -> "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
        else -> "MyPlayer/${BuildConfig.VERSION_NAME} (Android TV)"
    }

    // ---------- Mises à jour ----------
    // Mises à jour automatiques.
    var autoUpdate: Boolean
        get() = bool("auto_update", true)
        set(v) { put("auto_update", v) }

    // Dernier code de version connu.
    var lastVersionCode: Int
        get() = int("last_version", 0)
        set(v) { put("last_version", v) }

    var celebrated: Boolean
        get() = bool("celebrated", false)
        set(v) { put("celebrated", v) }

    // Afficher le toast Nouveautés une seule fois.
    @Volatile var pendingUpdateToast: Boolean = false

    // ---------- Identité (device info) ----------
    // Stockage des messages de l’admin et branding
    var appName: String
        get() { val v = str("brand_name", "MyPlayer"); return v.ifBlank { "MyPlayer" } }
        set(v) = put("brand_name", v)
    /**
     * Null is stored as "". A blank stored value reads back as null, so null and "" are
     * interchangeable for welcome, support and notice.
     */
    var welcome: String?
        get() = prefs.getString("brand_welcome", null)?.takeIf { it.isNotBlank() }
        set(v) { prefs.edit().putString("brand_welcome", v ?: "").apply() }
    var support: String?
        get() = prefs.getString("brand_support", null)?.takeIf { it.isNotBlank() }
        set(v) { prefs.edit().putString("brand_support", v ?: "").apply() }
    var notice: String?
        get() = prefs.getString("brand_notice", null)?.takeIf { it.isNotBlank() }
        set(v) { prefs.edit().putString("brand_notice", v ?: "").apply() }

    /** Applique les messages d’un device info. */
    fun applyBranding(info: DeviceInfo) {
        // A blank name keeps the current appName. The three messages below are always overwritten,
        // and a null or blank value clears them.
        if (info.appName.isNotBlank()) appName = info.appName
        welcome = info.welcome
        support = info.support
        notice = info.notice
    }

    /** Nombre de réglages enregistrés dans le fichier partagé. */
    fun storedCount(): Int = prefs.all.size

    // ---------- Contrôle parental ----------
    // Déverrouille le contenu adulte pour la session en cours.
    @Volatile var adultUnlocked = false
    // Déverrouille les groupes verrouillés (PIN) pour la session en cours.
    @Volatile var groupsUnlocked = false

    // ---------- Accesseurs génériques ----------
    private fun str(k: String, d: String): String = sp(k).getString(k, d) ?: d
    private fun bool(k: String, d: Boolean): Boolean = sp(k).getBoolean(k, d)
    private fun int(k: String, d: Int): Int = sp(k).getInt(k, d)
    private fun put(k: String, v: String) { sp(k).edit().putString(k, v).apply() }
    private fun put(k: String, v: Boolean) { sp(k).edit().putBoolean(k, v).apply() }
    private fun put(k: String, v: Int) { sp(k).edit().putInt(k, v).apply() }

    /**
     * Clears only the shared file. Profile stores and session fields (sleep timer, unlock flags,
     * pendingUpdateToast) are not touched. With a non-empty profile suffix, that profile's theme,
     * languages, hidden groups and search history survive the reset.
     */
    fun reset() { prefs.edit().clear().apply(); uiVersion++ }

    // Écran au lancement.
    const val START_HUB = "hub"
    const val START_LIST = "list"
    const val START_LAST = "last"

    // Périmètre du zapping CH+/CH−
    const val ZAP_GROUP = "group"
    const val ZAP_FAV = "favorites"
    const val ZAP_ALL = "all"

    // Ratio vidéo
    const val ASPECT_FIT = "fit"
    const val ASPECT_ZOOM = "zoom"
    const val ASPECT_FILL = "fill"

    // Tampon réseau
    const val BUFFER_NORMAL = "normal"
    const val BUFFER_HIGH = "high"
    const val BUFFER_MAX = "max"
    const val BUFFER_LOW = "low"

    // Thèmes.
    const val THEME_NIGHT = "night"
    const val THEME_SLATE = "slate"
    const val THEME_LIGHT = "light"
    const val THEME_STADE = "stade"

    // Mode d’animation
    const val ANIM_FULL = "full"
    const val ANIM_REDUCED = "reduced"
    const val ANIM_NONE = "none"

    // Densité des listes
    const val DENSITY_COMFORT = "comfortable"
    const val DENSITY_COMPACT = "compact"

    // Tri VOD/Séries.
    const val VOD_SORT_RECENT = "recent"
    const val VOD_SORT_AZ = "az"
    const val VOD_SORT_RATING = "rating"

    // Préréglages de user-agent (clés stockées dans userAgentPreset ; "" = par défaut)
    const val UA_DEFAULT = ""
    const val UA_VLC = "vlc"
    const val UA_KODI = "kodi"
    const val UA_BROWSER = "browser"

    // Affichage du groupe au lancement.
    const val GROUP_START_FAV = "fav_or_all"
    const val GROUP_START_ALL = "all"
    const val GROUP_START_LAST = "last"

    // Ordre des groupes.
    const val ORDER_PLAYLIST = "playlist"
    const val ORDER_ALPHA = "alpha"
}
