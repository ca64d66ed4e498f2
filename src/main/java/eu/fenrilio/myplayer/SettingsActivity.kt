/*
 * Builds a two-pane settings screen: a fixed list of sections on the left and, on the right, a
 * list of rows rebuilt for whichever section is current. Focusing or clicking a section calls
 * showSection, which asks rowsFor for a fresh list of Row objects, stores it in rows and redraws
 * RowAdapter. Each Row carries getter and setter lambdas, so binding reads live values and clicks,
 * the right key or side-sheet picks write straight into Settings or Profiles before redrawing. The
 * activity shares state among these steps: current, rows, editingProfile, plus info, hasPin and
 * accounts, which a background portal sync and account load fill in after the first draw.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.Keyboard
import eu.fenrilio.myplayer.ui.SideSheet
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Réglages : une colonne de SECTIONS à gauche, les réglages concrets de la
 * section choisie à droite.
 *
 * Les listes de choix et les sélections multiples s'ouvrent dans la feuille
 * latérale [SideSheet].
 */
class SettingsActivity : BaseActivity() {

    /**
     * EXTRA_SECTION is the intent key that onCreate reads to choose the opening section. Each SEC_
     * id matches a Section.id and a branch of rowsFor, and an unknown or missing id falls back to
     * the first entry of sections.
     */
    companion object {
        const val EXTRA_SECTION = "section"

        const val SEC_APPEARANCE = "appearance"
        const val SEC_PLAYBACK = "playback"
        const val SEC_NAV = "navigation"
        const val SEC_GUIDE = "guide"
        const val SEC_VOD = "vod"
        const val SEC_PLAYLISTS = "playlists"
        const val SEC_NETWORK = "network"
        const val SEC_SECURITY = "security"
        const val SEC_PROFILES = "profiles"
        const val SEC_MAINT = "maintenance"
        /**
         * SEC_ABOUT has no branch of its own in rowsFor. It reaches the final else branch, which
         * builds the read-only About rows.
         */
        const val SEC_ABOUT = "about"
        const val SEC_INFO = "info"
    }

    /** Une rangée de la grille de droite : titre, description, et élément de commande. */
    sealed class Row(val title: String, val help: String?) {
        /**
         * A header is bound as a bold accent title that can't take focus or clicks. An icon of 0
         * leaves the icon hidden.
         */
        class Header(title: String, val icon: Int = 0) : Row(title, null)
        /**
         * get is called again at every bind, so the On/Off pill reflects the stored value after
         * any notify. Click and the right key both call set with the negation of get.
         */
        class Toggle(title: String, help: String?, val get: () -> Boolean, val set: (Boolean) -> Unit) : Row(title, help)
        /**
         * Each option pairs the stored value (first) with its label (second). get must return a
         * stored value, and a value missing from options is shown raw on the pill.
         */
        class Choice(
            title: String, help: String?,
            val options: List<Pair<String, String>>,
            val get: () -> String, val set: (String) -> Unit,
        ) : Row(title, help)
        /** Liste à cases à cocher (ex. groupes à masquer). */
        class Multi(
            title: String, help: String?,
            val all: () -> List<String>,
            val get: () -> Set<String>, val set: (Set<String>) -> Unit,
            val summary: (Int) -> String,
        ) : Row(title, help)
        /**
         * When value returns null, binding hides the pill and makes the chevron invisible. danger
         * only changes the title colour, and run is called on click with no confirmation of its
         * own.
         */
        class Action(
            title: String, help: String?,
            val icon: Int = 0, val danger: Boolean = false,
            val value: () -> String? = { null },
            val run: () -> Unit,
        ) : Row(title, help)
        /**
         * value is evaluated at each bind, so a rebind after new data arrives shows it without
         * rebuilding the row list.
         */
        class Info(title: String, val value: () -> String) : Row(title, null)
    }

    /** Un module de la barre de gauche. */
    internal class Section(val id: String, val title: Int, val icon: Int)

    /**
     * These views are assigned in onCreate right after setContentView. The adapters reach them
     * only from listeners and bind callbacks, which run after that point.
     */
    private lateinit var listSections: RecyclerView
    private lateinit var listRows: RecyclerView
    private lateinit var txtSectionTitle: TextView
    private lateinit var txtHelp: TextView
    private lateinit var txtFooter: TextView
    /**
     * api and mac are set once in onCreate and passed to every PIN dialog and to the portal sync.
     */
    private lateinit var api: PortalApi
    private lateinit var mac: String
    /**
     * Stays null until the portal sync succeeds. Readers fall back to PortalApi(this).cached(), or
     * show "…".
     */
    private var info: DeviceInfo? = null
    /**
     * Starts false and is set from the sync, or to true by a PIN dialog callback. Until then, the
     * PIN row offers to define a PIN, and choosing locked groups first asks for one.
     */
    private var hasPin = false

    /**
     * The order of this list is the order of the left column, and an index here is the section
     * adapter position.
     */
    private val sections = listOf(
        Section(SEC_INFO, R.string.sec_info, R.drawable.ic_info),
        Section(SEC_APPEARANCE, R.string.sec_appearance, R.drawable.ic_palette),
        Section(SEC_PLAYBACK, R.string.sec_playback, R.drawable.ic_play),
        Section(SEC_VOD, R.string.sec_vod, R.drawable.ic_hd),
        Section(SEC_NAV, R.string.sec_navigation, R.drawable.ic_gamepad),
        Section(SEC_GUIDE, R.string.sec_guide, R.drawable.ic_guide),
        Section(SEC_PLAYLISTS, R.string.sec_playlists, R.drawable.ic_playlist),
        Section(SEC_PROFILES, R.string.sec_profiles, R.drawable.ic_person),
        Section(SEC_SECURITY, R.string.sec_security, R.drawable.ic_shield),
        Section(SEC_NETWORK, R.string.sec_network, R.drawable.ic_network),
        Section(SEC_MAINT, R.string.sec_maintenance, R.drawable.ic_build),
        Section(SEC_ABOUT, R.string.sec_about, R.drawable.ic_info),
    )

    /**
     * Holds the rows of the current section, replaced as a whole by showSection. Both RowAdapter
     * and its listeners index into it by adapter position.
     */
    private var rows: List<Row> = emptyList()
    /**
     * The section whose rows are shown. Key handling, the sync callback and refreshProfiles all
     * read it to rebuild the same section.
     */
    internal var current = sections[0]
    private val sectionAdapter = SectionAdapter()
    /**
     * Kept as a field so row lambdas can redraw through it with notifyDataSetChanged or
     * notifyItemChanged.
     */
    internal val rowAdapter = RowAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Runs before the first showSection, because rowsFor and infoRows read ChannelRepository
        // (groups, reports) while building rows.
        ChannelRepository.init(this)
        api = PortalApi(this)
        mac = DeviceId.mac(this)
        // Shows Settings.appName as it stands now; applyBranding later in the sync does not
        // rewrite this label.
        findViewById<TextView>(R.id.txtAppName).text = Settings.appName

        listSections = findViewById(R.id.listSections)
        listRows = findViewById(R.id.listRows)
        txtSectionTitle = findViewById(R.id.txtSectionTitle)
        txtHelp = findViewById(R.id.txtHelp)
        txtFooter = findViewById(R.id.txtFooter)

        // Both lists use vertical linear layouts. The sections list never changes its content,
        // since sectionAdapter indexes the fixed sections list.
        listSections.layoutManager = LinearLayoutManager(this)
        listSections.adapter = sectionAdapter
        // Pas d'animation d'items lorsqu'on change de section.
        listSections.itemAnimator = null
        listRows.layoutManager = LinearLayoutManager(this)
        listRows.adapter = rowAdapter
        listRows.itemAnimator = null

        // Le pied de page se recalcule à chaque changement de la grille.
        rowAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = renderFooter()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = renderFooter()
        })
        // The observer only fires on later changes, so the first footer is drawn here.
        renderFooter()

        // A null or unrecognised extra makes firstOrNull return null, and the Info section
        // (sections[0]) opens.
        val wanted = intent.getStringExtra(EXTRA_SECTION)
        current = sections.firstOrNull { it.id == wanted } ?: sections[0]
        showSection(current)
        // Le focus part sur la section courante du MENU de gauche.
        listSections.post {
            // Posted because no view holder exists before the first layout pass. indexOf(current)
            // is the adapter position, and if that holder is not bound the safe call requests
            // nothing.
            listSections.findViewHolderForAdapterPosition(sections.indexOf(current))?.itemView?.requestFocus()
        }

        // Runs in lifecycleScope, so the request is tied to the activity lifecycle. Results land
        // in info and hasPin, and Settings.applyBranding receives the same DeviceInfo.
        lifecycleScope.launch {
            try {
                val i = api.sync(mac)
                info = i
                hasPin = i.hasPin
                // Of the rows redrawn, the About ones read info inside their lambdas, so they pick
                // up the synced values. Info rows read the DeviceInfo captured when infoRows ran.
                Settings.applyBranding(i)
                // Seules les sections À propos et Infos affichent ces données.
                if (current.id == SEC_ABOUT || current.id == SEC_INFO) rowAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                // Hors ligne : on garde les valeurs en cache.
            }
        }
    }

    /**
     * Pied de page : version de l'app, [Settings.storedCount] et les
     * caractéristiques de l'écran (dimensions en dp).
     */
    private fun renderFooter() {
        // Called on every adapter change. The first string carries version name, version code and
        // Settings.storedCount(); the second carries width and height in dp, densityDpi and
        // fontScale, joined by a newline.
        val c = resources.configuration
        txtFooter.text = getString(R.string.settings_footer, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, Settings.storedCount()) +
                "\n" + getString(R.string.settings_screen, c.screenWidthDp, c.screenHeightDp, c.densityDpi, c.fontScale)
    }

    /** Donne le focus à la première rangée qui n'est pas un en-tête. */
    private fun focusFirstRow() {
        // indexOfFirst gives -1 when rows is empty or holds only headers, and takeIf turns that
        // into null so the method returns. In the Info section row 0 is a header, so p is 1.
        val p = rows.indexOfFirst { it !is Row.Header }.takeIf { it >= 0 } ?: return
        // A row that is off screen has no holder yet, so the list scrolls to it and retries after
        // the next layout pass.
        listRows.findViewHolderForAdapterPosition(p)?.itemView?.requestFocus() ?: run {
            listRows.scrollToPosition(p)
            listRows.post { listRows.findViewHolderForAdapterPosition(p)?.itemView?.requestFocus() }
        }
    }

    /**
     * Swaps the right pane to section s, keeps keyboard focus on a sensible row when focus was
     * already in the grid, and marks s as active in the left column.
     */
    private fun showSection(s: Section) {
        // Quitte l'éditeur de profil quand on change de section.
        if (s.id != SEC_PROFILES) editingProfile = null
        // Si le focus est dans la grille, le menu de gauche est bloqué le temps
        // du remplacement des lignes.
        val focusedPos = listRows.focusedChild?.let { listRows.getChildAdapterPosition(it) } ?: -1
        // getChildAdapterPosition gives -1 for a view no longer tied to the adapter, so only a
        // real row position counts. When focus was elsewhere, nothing is blocked or restored.
        if (focusedPos >= 0) listSections.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // current is set before rowsFor so that any row lambda calling showSection(current) or
        // refreshProfiles rebuilds this new section.
        current = s
        txtSectionTitle.text = getString(s.title)
        rows = rowsFor(s)
        // With stable ids equal to positions, views at the same positions are kept through this
        // redraw, which lets the focused view survive the swap.
        rowAdapter.notifyDataSetChanged()
        listRows.scrollToPosition(0)
        if (focusedPos >= 0) listRows.post {
            // On reprend à la MÊME rangée si elle existe, sinon à la suivante,
            // sinon à la dernière.
            val focusable = rows.indices.filter { rows[it] !is Row.Header }
            // Example: focus was on row 3 and the new list has headers at 0 and 4, so focusable is
            // [1, 2, 3, 5] and p is 3. From row 7 with focusable [1, 2], p is 2; with no focusable
            // rows, p is -1.
            val p = focusable.firstOrNull { it >= focusedPos } ?: focusable.lastOrNull() ?: -1
            if (p >= 0) {
                // Scroll first, then request focus one layout pass later, because the holder for p
                // may not exist until the scroll has been laid out.
                listRows.scrollToPosition(p)
                listRows.post {
                    listRows.findViewHolderForAdapterPosition(p)?.itemView?.requestFocus()
                        ?: focusFirstRow()
                }
            }
            // The left menu is unblocked in every case, including p of -1, once the grid has had
            // its chance to take focus.
            listSections.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // The help text of the new section's rows only appears when one of them gains focus.
        txtHelp.text = getString(R.string.settings_help_default)
        // Le module choisi est mis en évidence dans la barre de gauche.
        for (i in 0 until listSections.childCount) {
            // Only attached children are updated here. Holders bound later get isActivated from
            // SectionAdapter.onBindViewHolder, so both places must agree.
            val v = listSections.getChildAt(i)
            listSections.getChildAdapterPosition(v).let { p ->
                if (p >= 0) v.isActivated = sections[p] == s
            }
        }
        // With "none", the layout animation is cleared, so one loaded earlier no longer runs.
        if (Settings.animations != "none") {
            // "full" and "reduced" load the same layout animation here; only "none" differs.
            listRows.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout)
        } else listRows.layoutAnimation = null
        // Asks for the layout animation to play on the next layout of the list. With it cleared,
        // the rows appear without animation.
        listRows.scheduleLayoutAnimation()
    }

    /**
     * A shorthand for getString, used throughout the row builders.
     */
    internal fun s(id: Int) = getString(id)

    /** Les langues proposées pour la piste audio / les sous-titres par défaut. */
    private fun langs() = listOf(
        "fr" to "Français", "en" to "English", "de" to "Deutsch", "es" to "Español",
        "it" to "Italiano", "pt" to "Português", "nl" to "Nederlands",
        "ar" to "العربية", "tr" to "Türkçe", "pl" to "Polski", "ru" to "Русский",
    )

    /**
     * Récupère en tâche de fond les comptes Xtream pour la section Infos
     * (valeurs rangées dans [accounts]). Une seule tâche à la fois.
     */
    private fun loadAccounts() {
        // The guard returns while a previous load is still active, so reopening Info doesn't start
        // a second request.
        if (accountsJob?.isActive == true) return
        fun List<Playlist>.xtreamOnly() = filter { it.isXtream }
        // Uses the synced playlists when present, otherwise the cached DeviceInfo. orEmpty covers
        // both being null.
        val xts = (info?.playlists ?: PortalApi(this).cached()?.playlists).orEmpty().xtreamOnly()
        // With no Xtream playlist no job starts, and accounts keeps whatever it held.
        if (xts.isEmpty()) return
        // Launches the overload that takes the playlist list in lifecycleScope. The Job is kept so
        // the guard above can see it is running.
        accountsJob = lifecycleScope.launch { loadAccounts(xts) }
    }

    private var accountsJob: Job? = null
    /**
     * Keyed by playlist id. Info rows for Xtream playlists read it at each bind and show "…" until
     * an entry exists.
     */
    internal val accounts = HashMap<Long, String>()

    /**
     * Section "Infos" : l'état de la licence, l'appareil, les sources de flux,
     * puis le vidage du stockage et le PIN.
     */
    private fun infoRows(): List<Row> {
        // Captured once per build, so every lambda below sees the same DeviceInfo, or null, until
        // the section is rebuilt.
        val i = info ?: PortalApi(this).cached()
        val c = resources.configuration
        return buildList<Row> {
            add(Row.Header(s(R.string.info_app), R.drawable.ic_info))
            add(Row.Info(s(R.string.info_state)) { i?.let { licenseLabel(it) } ?: "…" })
            add(Row.Info(s(R.string.info_key)) { i?.deviceKey ?: DeviceId.savedKey(this@SettingsActivity) ?: "…" })
            // Trial uses trialEndsAt, lifetime uses its label, and otherwise expiresAt. A missing
            // expiresAt is shown as lifetime, and take(10) keeps only the first ten characters of
            // the stored string.
            add(Row.Info(s(R.string.info_expiry)) {
                when {
                    i == null -> "…"
                    i.status == "trial" -> i.trialEndsAt?.take(10) ?: "—"
                    i.licenseType == "lifetime" -> s(R.string.info_lifetime)
                    else -> i.expiresAt?.take(10) ?: s(R.string.info_lifetime)
                }
            })
            add(Row.Info(s(R.string.info_version)) { "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})" })

            add(Row.Header(s(R.string.info_device), R.drawable.ic_tv))
            add(Row.Info(s(R.string.about_mac)) { mac })
            add(Row.Info(s(R.string.about_key)) { i?.deviceKey ?: DeviceId.savedKey(this@SettingsActivity) ?: "…" })
            add(Row.Info(s(R.string.info_model)) { "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}" })
            add(Row.Info(s(R.string.info_screen)) { "${c.screenWidthDp} × ${c.screenHeightDp} dp · ${c.densityDpi} dpi" })

            add(Row.Header(s(R.string.info_playlists), R.drawable.ic_playlist))
            // With no playlists, one "none" row stands in for the list.
            val pls = i?.playlists.orEmpty()
            if (pls.isEmpty()) add(Row.Info(s(R.string.sec_playlists)) { s(R.string.val_none) })
            pls.forEach { p ->
                add(Row.Info(p.name) {
                    // Xtream playlists show the fetched account text. Others show the channel
                    // report kept by ChannelRepository for that id.
                    if (p.isXtream) accounts[p.id] ?: "…"
                    else {
                        val rep = ChannelRepository.reportFor(p.id)
                        // Date du dernier chargement des chaînes.
                        val at = ChannelRepository.loadedAt.takeIf { it > 0 }?.let {
                            // loadedAt is a single repository-wide value, so every M3U row shows
                            // the same load time. Zero or below gives null, and the row shows "—".
                            DateFormat.format("d MMM HH:mm", it)
                        }
                        when {
                            rep == null -> s(R.string.val_unknown)
                            // A null report gives "unknown". A successful one gives the channel
                            // count and load time, and a failed one its error text or a generic
                            // error label.
                            rep.ok -> getString(R.string.info_pl_m3u, rep.channelCount, at ?: "—")
                            else -> rep.error ?: s(R.string.diag_error)
                        }
                    }
                })
            }

            // Vide les caches (chaînes, guide, catalogue, DNS) après confirmation.
            add(Row.Action(s(R.string.set_clear_storage), s(R.string.set_clear_storage_help), R.drawable.ic_delete, danger = true) {
                // Nothing is cleared unless the user confirms. Cancel only closes the dialog.
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle(R.string.set_clear_storage)
                    .setMessage(R.string.clear_storage_confirm)
                    .setPositiveButton(R.string.set_clear_storage) { _, _ ->
                        ChannelRepository.clearCache()
                        // Unlike the other caches, the guide cache is cleared with this context.
                        EpgRepository.clearCache(this@SettingsActivity)
                        CatalogRepository.clearCache()
                        DohDns.clearCache()
                        // refreshAfterClear is a suspend call launched after the four clears, so
                        // it runs with every cache already empty.
                        lifecycleScope.launch { refreshAfterClear(this@SettingsActivity) }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            })
            // The same row is built by pinRow for Security, so both places behave alike.
            add(pinRow())
        }
    }

    /** Rangée de définition / changement du PIN. */
    private fun pinRow() = Row.Action(s(R.string.set_pin), s(R.string.set_pin_help),
        R.drawable.ic_lock, value = { s(if (hasPin) R.string.pin_change else R.string.pin_define) }) {
        // A missing saved key is passed as an empty string. The callback marks the PIN as set and
        // redraws the whole grid so the row label switches to "change".
        PinDialogs.set(this@SettingsActivity, api, mac, DeviceId.savedKey(this) ?: "", hasPin) {
            hasPin = true
            rowAdapter.notifyDataSetChanged()
        }
    }

    /** Construit les réglages d'une section. */
    private fun rowsFor(sec: Section): List<Row> = when (sec.id) {
        // Appearance: theme and text size call recreate() right after saving, so the screen is
        // rebuilt with them. The other settings only save, and the row redraws.
        SEC_APPEARANCE -> listOf(
            Row.Choice(
                s(R.string.set_theme), s(R.string.set_theme_help),
                listOf(
                    "night" to s(R.string.theme_night), "slate" to s(R.string.theme_slate),
                    "light" to s(R.string.theme_light), "stade" to s(R.string.theme_stade),
                ),
                { Settings.theme },
                { Settings.theme = it; recreate() },
            ),
            Row.Choice(s(R.string.set_text_size), s(R.string.set_text_size_help),
                listOf("0.9" to s(R.string.size_small), "1" to s(R.string.size_normal),
                    "1.15" to s(R.string.size_large), "1.3" to s(R.string.size_xlarge)),
                { (Settings.textScale.let { if (it == 1f) "1" else it.toString() }) }, {
                    // Option keys parse back to floats ("1.15" becomes 1.15f). The getter above
                    // maps 1f to "1" because Float.toString gives "1.0", which would match no
                    // option key.
                    Settings.textScale = it.toFloat(); recreate()
                }),
            Row.Choice(s(R.string.set_animations), s(R.string.set_animations_help),
                listOf("full" to s(R.string.anim_full), "reduced" to s(R.string.anim_reduced), "none" to s(R.string.anim_none)),
                { Settings.animations }, { Settings.animations = it }),
            Row.Choice(s(R.string.set_density), s(R.string.set_density_help),
                listOf("comfortable" to s(R.string.density_comfortable), "compact" to s(R.string.density_compact)),
                { Settings.density }, { Settings.density = it }),
            Row.Toggle(s(R.string.set_logos), s(R.string.set_logos_help), { Settings.showLogos }, { Settings.showLogos = it }),
            // Le programme en cours sous le nom de chaque chaîne.
            Row.Toggle(s(R.string.set_now_in_list), s(R.string.set_now_in_list_help), { Settings.showNowInList }, { Settings.showNowInList = it }),
            Row.Toggle(s(R.string.set_clock), s(R.string.set_clock_help), { Settings.showClock }, { Settings.showClock = it }),
            Row.Toggle(s(R.string.set_greeting), s(R.string.set_greeting_help), { Settings.showGreeting }, { Settings.showGreeting = it }),
            Row.Toggle(s(R.string.set_hints), s(R.string.set_hints_help), { Settings.showKeyHints }, { Settings.showKeyHints = it }),
        )
        // Playback: numeric settings use the number's text as the key, and the getter calls
        // toString the same way, so a stored 5 matches "5". A stored number not in the list shows
        // raw. The empty key means the automatic audio output, and the sleep timer is saved
        // through Settings.setSleep instead of a property.
        SEC_PLAYBACK -> listOf(
            Row.Choice(s(R.string.set_start_mode), s(R.string.set_start_mode_help),
                listOf("hub" to s(R.string.start_hub), "list" to s(R.string.start_list), "last" to s(R.string.start_last)),
                { Settings.startMode }, { Settings.startMode = it }),
            // Durée d'affichage du bandeau d'infos : 0 = toujours affiché.
            Row.Choice(
                s(R.string.set_osd), s(R.string.set_osd_help),
                listOf(2, 5, 8, 12, 0).map { it.toString() to if (it == 0) s(R.string.val_always) else getString(R.string.val_seconds, it) },
                { Settings.osdSeconds.toString() }, { Settings.osdSeconds = it.toInt() },
            ),
            Row.Choice(s(R.string.set_aspect), s(R.string.set_aspect_help),
                listOf("fit" to s(R.string.aspect_fit), "fill" to s(R.string.aspect_fill), "zoom" to s(R.string.aspect_zoom)),
                { Settings.aspect }, { Settings.aspect = it }),
            Row.Choice(s(R.string.set_buffer), s(R.string.set_buffer_help),
                listOf("low" to s(R.string.buffer_low), "normal" to s(R.string.buffer_normal),
                    "high" to s(R.string.buffer_high), "max" to s(R.string.buffer_max)),
                { Settings.buffer }, { Settings.buffer = it }),
            Row.Toggle(s(R.string.set_decoder), s(R.string.set_decoder_help), { Settings.decoderFallback }, { Settings.decoderFallback = it }),
            // Changer la sortie audio remet aussi à zéro le repli PCM de la session.
            Row.Choice(s(R.string.set_audio_out), s(R.string.set_audio_out_help),
                listOf("" to s(R.string.audio_auto), "pcm" to s(R.string.audio_pcm), "passthrough" to s(R.string.audio_passthrough)),
                { Settings.audioMode }, { Settings.audioMode = it; AudioOut.sessionPcm = false }),
            Row.Choice(s(R.string.set_retries), s(R.string.set_retries_help),
                listOf(0, 2, 4, 6, 10).map { it.toString() to
                    if (it == 0) s(R.string.retries_none) else getString(R.string.retries_n, it) },
                { Settings.retries.toString() }, { Settings.retries = it.toInt() }),
            // Les langues par défaut de l'audio et des sous-titres.
            Row.Choice(
                s(R.string.set_audio_lang), s(R.string.set_audio_lang_help),
                listOf("" to s(R.string.val_system)) + langs(),
                { Settings.audioLang }, { Settings.audioLang = it },
            ),
            Row.Choice(
                s(R.string.set_sub_lang), s(R.string.set_sub_lang_help),
                listOf("off" to s(R.string.subtitles_off)) + langs(),
                { Settings.subtitleLang }, { Settings.subtitleLang = it },
            ),
            // Le minuteur de sommeil, en minutes (0 = désactivé).
            Row.Choice(
                s(R.string.set_sleep), s(R.string.set_sleep_help),
                listOf(0, 30, 60, 90, 120).map { it.toString() to
                    if (it == 0) s(R.string.sleep_off) else getString(R.string.val_minutes, it) },
                { Settings.sleepMinutes.toString() }, { Settings.setSleep(it.toInt()) },
            ),
        )
        // Navigation: the hidden-groups list reads ChannelRepository.groups each time it opens.
        // The number delay stores milliseconds and labels seconds, so 2000 is shown as 2 s.
        SEC_NAV -> listOf(
            // Le GROUPE choisi à l'ouverture de la liste.
            Row.Choice(s(R.string.set_start_group), s(R.string.set_start_group_help),
                listOf("fav_or_all" to s(R.string.group_start_fav), "all" to s(R.string.group_start_all),
                    "last" to s(R.string.group_start_last)),
                { Settings.startGroup }, { Settings.startGroup = it }),
            Row.Choice(s(R.string.set_group_order), s(R.string.set_group_order_help),
                listOf("playlist" to s(R.string.order_playlist), "alpha" to s(R.string.order_alpha)),
                { Settings.groupOrder }, { Settings.groupOrder = it }),
            // Groupes de chaînes à masquer.
            Row.Multi(s(R.string.set_hidden_groups), s(R.string.set_hidden_groups_help),
                all = { ChannelRepository.groups }, get = { Settings.hiddenGroups },
                set = { Settings.hiddenGroups = it },
                summary = { if (it == 0) s(R.string.val_none) else getString(R.string.hidden_groups_n, it) }),
            Row.Choice(s(R.string.set_zap_scope), s(R.string.set_zap_scope_help),
                listOf("group" to s(R.string.zap_group), "all" to s(R.string.zap_all), "favorites" to s(R.string.zap_fav)),
                { Settings.zapScope }, { Settings.zapScope = it }),
            Row.Toggle(s(R.string.set_circular), s(R.string.set_circular_help), { Settings.circularZap }, { Settings.circularZap = it }),
            Row.Choice(
                s(R.string.set_number_delay), s(R.string.set_number_delay_help),
                listOf(1000, 2000, 3000).map { it.toString() to getString(R.string.val_seconds, it / 1000) },
                { Settings.numberDelayMs.toString() }, { Settings.numberDelayMs = it.toInt() },
            ),
        )
        // Guide offsets run from -240 to 240 minutes in steps of 30, which gives 17 options with 0
        // in the middle.
        SEC_GUIDE -> listOf(
            // Décalage de l'heure du guide, par tranche de 30 min.
            Row.Choice(
                s(R.string.set_epg_offset), s(R.string.set_epg_offset_help),
                (-8..8).map { it * 30 }.map {
                    // Whole hours are labelled as a float of hours, so -120 gives -2.0. The other
                    // values keep minutes, so 90 stays 90.
                    it.toString() to when {
                        it == 0 -> s(R.string.offset_none)
                        it % 60 == 0 -> getString(R.string.offset_h, it / 60f)
                        else -> getString(R.string.offset_min, it)
                    }
                },
                { Settings.epgOffsetMinutes.toString() }, { Settings.epgOffsetMinutes = it.toInt() }),
            Row.Toggle(s(R.string.set_now_in_list), s(R.string.set_now_in_list_help), { Settings.showNowInList }, { Settings.showNowInList = it }),
            Row.Action(s(R.string.set_epg_reload), s(R.string.set_epg_reload_help), R.drawable.ic_refresh) {
                // Only the guide cache is cleared here; no new guide is fetched.
                EpgRepository.clearCache(this@SettingsActivity)
                toast(R.string.epg_cleared, AppToast.Kind.SUCCESS)
            },
        )
        // VOD: the unlock action's title is chosen when the rows are built, so both of its paths
        // call showSection(current) to rebuild and flip the title.
        SEC_VOD -> listOf(
            Row.Toggle(s(R.string.set_show_vod), s(R.string.set_show_vod_help), { Settings.showVod }, { Settings.showVod = it }),
            Row.Toggle(s(R.string.set_show_continue), s(R.string.set_show_continue_help), { Settings.showContinue }, { Settings.showContinue = it }),
            Row.Toggle(s(R.string.set_auto_next), s(R.string.set_auto_next_help), { Settings.autoNextEpisode }, { Settings.autoNextEpisode = it }),
            Row.Choice(s(R.string.set_vod_sort), s(R.string.set_vod_sort_help),
                listOf("recent" to s(R.string.sort_recent), "az" to s(R.string.sort_az), "rating" to s(R.string.sort_rating)),
                { Settings.vodSort }, { Settings.vodSort = it }),
            Row.Toggle(s(R.string.set_hide_adult), s(R.string.set_hide_adult_help), { Settings.hideAdult }, { Settings.hideAdult = it }),
            // Déverrouille le contenu adulte par le PIN, ou le reverrouille.
            Row.Action(
                s(if (Settings.adultUnlocked) R.string.set_adult_relock else R.string.set_adult_unlock),
                s(R.string.set_adult_unlock_help), R.drawable.ic_lock,
            ) {
                // Relocking needs no PIN; only unlocking goes through the PIN prompt.
                if (Settings.adultUnlocked) {
                    Settings.adultUnlocked = false
                    showSection(current)
                } else {
                    // The callback runs the unlock, the toast and the rebuild together, so a
                    // cancelled prompt changes nothing here.
                    PinDialogs.ask(this@SettingsActivity, api, mac, DeviceId.savedKey(this) ?: "",
                        getString(R.string.pin_required_title)) {
                            Settings.adultUnlocked = true; toast(R.string.adult_unlocked, AppToast.Kind.SUCCESS)
                            showSection(current)
                        }
                }
            },
            // Vide le cache du catalogue.
            Row.Action(s(R.string.set_clear_catalog), s(R.string.set_clear_catalog_help), R.drawable.ic_delete) {
                // The catalog repository is initialised with this context before its cache is
                // cleared.
                CatalogRepository.init(this@SettingsActivity)
                CatalogRepository.clearCache()
                toast(R.string.cache_cleared, AppToast.Kind.SUCCESS)
            },
        )
        SEC_PLAYLISTS -> listOf(
            Row.Action(s(R.string.set_manage_playlists), s(R.string.set_manage_playlists_help), R.drawable.ic_playlist) {
                // Playlist editing happens in PlaylistsActivity; this screen only opens it.
                startActivity(Intent(this@SettingsActivity, PlaylistsActivity::class.java))
            },
            Row.Action(s(R.string.set_reload_channels), s(R.string.set_reload_channels_help), R.drawable.ic_refresh) {
                // Clears the channel cache and reports success; no reload is started here.
                ChannelRepository.clearCache(); toast(R.string.cache_cleared, AppToast.Kind.SUCCESS)
            },
        )
        // Network: the portal row shows the base URL without its scheme. A DNS pick other than
        // "custom" saves and resets Net at once. "custom" saves nothing until editDnsUrl accepts a
        // URL, so cancelling keeps the previous mode, and the redraw after the pick shows it.
        SEC_NETWORK -> listOf(
            Row.Action(s(R.string.set_portal), s(R.string.set_portal_help),
                R.drawable.ic_network, value = { PortalApi.baseUrl(this@SettingsActivity).removePrefix("http://").removePrefix("https://") }) { editPortal() },
            Row.Choice(
                s(R.string.set_user_agent), s(R.string.set_user_agent_help),
                listOf(
                    "" to s(R.string.ua_default), "vlc" to s(R.string.ua_vlc),
                    "kodi" to s(R.string.ua_kodi), "browser" to s(R.string.ua_browser),
                ),
                { Settings.userAgentPreset }, { Settings.userAgentPreset = it },
            ),
            Row.Choice(
                s(R.string.set_dns), s(R.string.set_dns_help),
                listOf(
                    "" to s(R.string.dns_system), "cloudflare" to s(R.string.dns_cloudflare),
                    "google" to s(R.string.dns_google), "custom" to s(R.string.dns_custom),
                ),
                { Settings.dnsMode }, { v ->
                    // "Personnalisé" ouvre la saisie de l'URL de l'instance DoH;
                    // les autres appliquent tout de suite.
                    if (v == "custom") editDnsUrl() else { Settings.dnsMode = v; Net.reset() }
                },
            ),
        )
        // Security: the locked-groups setter lets an empty set through at any time. A non-empty
        // set, while no PIN is known, is stored only from the PIN dialog's callback. The list that
        // reopens after each pick reads Settings.lockedGroups, so it shows the stored set.
        SEC_SECURITY -> listOf(
            pinRow(),
            // Les groupes verrouillés par le PIN.
            Row.Multi(
                title = s(R.string.set_locked_groups),
                help = s(R.string.set_locked_groups_help),
                all = { ChannelRepository.groups },
                get = { Settings.lockedGroups },
                set = {
                    if (!hasPin && it.isNotEmpty()) {
                        // Sans PIN, il faut d'abord en définir un.
                        toast(R.string.pin_needed_first, AppToast.Kind.WARN)
                        // The callback saves the set chosen before the prompt, then redraws the
                        // grid so the PIN row and the group count both update.
                        PinDialogs.set(this@SettingsActivity, api, mac, DeviceId.savedKey(this) ?: "", false) {
                            hasPin = true; Settings.lockedGroups = it
                            rowAdapter.notifyDataSetChanged()
                        }
                    } else Settings.lockedGroups = it
                },
                summary = { if (it == 0) s(R.string.val_none) else getString(R.string.locked_groups_n, it) },
            ),
            // Déverrouille la session par le PIN, ou la reverrouille.
            Row.Action(
                s(if (Settings.groupsUnlocked) R.string.set_relock_session else R.string.set_unlock_session),
                s(R.string.set_unlock_session_help), R.drawable.ic_visible,
            ) {
                // Relocking the session needs no PIN. The rebuild flips the action's title, which
                // was fixed when the rows were built.
                if (Settings.groupsUnlocked) {
                    Settings.groupsUnlocked = false; toast(R.string.session_relocked)
                    showSection(current)
                } else {
                    // Unlocking needs the PIN prompt; its callback unlocks, toasts and rebuilds.
                    PinDialogs.ask(this@SettingsActivity, api, mac, DeviceId.savedKey(this) ?: "",
                        getString(R.string.pin_required_title)) {
                            Settings.groupsUnlocked = true; toast(R.string.session_unlocked, AppToast.Kind.SUCCESS)
                            showSection(current)
                        }
                }
            },
        )
        // The branch lands in list or editor mode depending on editingProfile.
        SEC_PROFILES -> profileRows()
        SEC_INFO -> {
            // Starts the account fetch before the rows are built; Xtream rows show "…" until
            // accounts is filled and the grid redraws.
            loadAccounts()
            infoRows()
        }
        // Maintenance: cache clears report success right away. The logo cache is cleared in a
        // coroutine, and a full reset recreates the activity after confirmation so every setting
        // is read again.
        SEC_MAINT -> listOf(
            Row.Toggle(
                s(R.string.set_auto_update), s(R.string.set_auto_update_help),
                { Settings.autoUpdate }, { Settings.autoUpdate = it },
            ),
            Row.Action(s(R.string.set_check_update), null, R.drawable.ic_download) { checkUpdate() },
            Row.Action(s(R.string.set_diag), s(R.string.set_diag_help), R.drawable.ic_network) {
                startActivity(Intent(this@SettingsActivity, DiagnosticActivity::class.java))
            },
            Row.Action(s(R.string.set_clear_channels), s(R.string.set_clear_channels_help), R.drawable.ic_delete) {
                ChannelRepository.clearCache(); toast(R.string.cache_cleared, AppToast.Kind.SUCCESS)
            },
            Row.Action(s(R.string.set_clear_epg), s(R.string.set_epg_reload_help), R.drawable.ic_delete) {
                EpgRepository.clearCache(this@SettingsActivity); toast(R.string.cache_cleared, AppToast.Kind.SUCCESS)
            },
            // Vide le cache des logos.
            Row.Action(s(R.string.set_clear_logos), s(R.string.set_clear_logos_help), R.drawable.ic_delete) {
                // clearImageCache is a suspend call, so it runs in lifecycleScope and not on the
                // click itself.
                lifecycleScope.launch { clearImageCache() }
            },
            Row.Action(s(R.string.set_reset), s(R.string.set_reset_help), R.drawable.ic_warning, danger = true) {
                // Settings.reset runs only on confirmation. recreate() then rebuilds the screen
                // with the reset values.
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle(R.string.reset_confirm_title)
                    .setMessage(R.string.reset_confirm_msg)
                    .setPositiveButton(R.string.set_reset) { _, _ ->
                        Settings.reset(); toast(R.string.reset_done, AppToast.Kind.SUCCESS); recreate()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            },
        )
        else -> listOf(
            Row.Info(s(R.string.about_app)) { getString(R.string.about_version, Settings.appName, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) },
            Row.Info(s(R.string.about_mac)) { mac },
            Row.Info(s(R.string.about_key)) { info?.deviceKey ?: DeviceId.savedKey(this) ?: "…" },
            Row.Info(s(R.string.about_license)) { info?.let { licenseLabel(it) } ?: "…" },
            Row.Info(s(R.string.about_portal)) { PortalApi.baseUrl(this) },
            Row.Info(s(R.string.about_support)) { Settings.support ?: "—" },
            Row.Info(s(R.string.about_device)) { "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}" },
        )
    }

    /** Le libellé de l'état de licence (avec l'échéance quand elle est connue). */
    private fun licenseLabel(i: DeviceInfo): String = when (i.status) {
        "active" -> if (i.licenseType == "lifetime") s(R.string.status_lifetime)
            else i.expiresAt?.let { getString(R.string.status_active_until, it.take(10)) } ?: s(R.string.status_active)
        "banned" -> s(R.string.status_banned)
        "expired" -> s(R.string.status_expired)
        "trial" -> s(R.string.status_trial) + (i.trialEndsAt?.let { " · " + it.take(10) } ?: "")
        else -> i.status
    }

    /**
     * La section Profils: liste des profils, ajout, et l'ÉDITION du profil
     * choisi (remplacée en place, avec un ◀ pour revenir à la liste). Le profil
     * par défaut (1) ne se SUPPRIME pas.
     */
    private var editingProfile: Int? = null

    /**
     * Returning true consumes the key. Otherwise the base class handles it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // ◀ dans l'éditeur de profil = retour à la liste (sauf si la feuille
        // latérale est ouverte).
        if (keyCode == KeyEvent.KEYCODE_BACK &&
            editingProfile != null && !sheet.isShowing) {
            // Clearing editingProfile before the rebuild makes profileRows return the list, not
            // the editor.
            editingProfile = null
            showSection(current)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * In list mode, the section shows every profile, an add entry while below Profiles.MAX, the
     * auto-open choice and a switch action. In editor mode it shows the fields of editingProfile.
     * An id that no longer exists drops back to list mode.
     */
    private fun profileRows(): List<Row> {
        // Profiles.get returning null, as for a deleted profile, is handled the same as not
        // editing.
        val edit = editingProfile?.let { Profiles.get(it) }
        if (edit == null) {
            editingProfile = null
            return buildList<Row> {
                add(Row.Header(s(R.string.sec_profiles), R.drawable.ic_person))
                // Each profile row's pill joins its kid and current labels with " · ". When
                // neither applies, the blank text becomes null and the pill is hidden.
                Profiles.all().forEach { p ->
                    add(Row.Action(p.name, s(R.string.profile_row_help),
                        icon = avatarIcon(p),
                        value = {
                            buildList {
                                if (p.kid) add(s(R.string.profile_kid))
                                if (p.id == Profiles.currentId) add(s(R.string.profile_current))
                            }.joinToString(" · ").ifBlank { null }
                        }) { editingProfile = p.id; showSection(current) })
                }
                // The add row disappears once the count reaches Profiles.MAX. addProfile still
                // handles Profiles.add returning null.
                if (Profiles.all().size < Profiles.MAX) {
                    add(Row.Action(s(R.string.profile_add), s(R.string.profile_add_help), R.drawable.ic_person) {
                        addProfile()
                    })
                }
                // Le profil ouvert automatiquement au démarrage ("0" = demander).
                add(Row.Choice(s(R.string.profile_auto), s(R.string.profile_auto_help),
                    listOf("0" to s(R.string.profile_auto_ask)) +
                        Profiles.all().map { it.id.toString() to it.name },
                    { Profiles.autoId.toString() },
                    { Profiles.autoId = it.toInt() }))
                // Switching profiles happens in ProfilesActivity; this screen only opens it.
                add(Row.Action(s(R.string.profile_switch), s(R.string.profile_switch_help),
                    R.drawable.ic_person) {
                        startActivity(Intent(this@SettingsActivity, ProfilesActivity::class.java))
                    })
            }
        }
        // edit is a snapshot taken when the rows were built. The lambdas below use
        // currentProfile(id, edit) to read the stored profile, so changes made after this build
        // are seen, and the snapshot is used only if the profile is gone.
        val id = edit.id
        return buildList<Row> {
            // The header name and icon come from the snapshot, so they change only when the
            // section is rebuilt.
            add(Row.Header(edit.name, avatarIcon(edit)))
            add(Row.Action(s(R.string.profile_rename), null, R.drawable.ic_text_size,
                value = { currentProfile(id, edit).name }) { renameProfile(id) })
            // Keys are indices into Profiles.AVATARS as text, and labels come from AVATAR_NAMES at
            // the same index. The colour choice below works the same way with COLORS.
            add(Row.Choice(s(R.string.profile_avatar), null,
                Profiles.AVATARS.indices.map { it.toString() to s(Profiles.AVATAR_NAMES[it]) },
                { currentProfile(id, edit).avatar.toString() },
                { Profiles.update(currentProfile(id, edit).copy(avatar = it.toInt())) }))
            add(Row.Choice(s(R.string.profile_color), null,
                Profiles.COLORS.indices.map { it.toString() to s(Profiles.COLOR_NAMES[it]) },
                { currentProfile(id, edit).color.toString() },
                { Profiles.update(currentProfile(id, edit).copy(color = it.toInt())) }))
            // The toggle shows the stored kid flag. Turning it on while the profile has no code
            // stores nothing until setProfilePin finishes.
            add(Row.Toggle(s(R.string.profile_kid_toggle), s(R.string.profile_kid_help),
                { currentProfile(id, edit).kid }) { on ->
                    // Un profil enfant exige un code: sans code, on le fait
                    // d'abord définir.
                    if (on && !currentProfile(id, edit).hasPin) {
                        toast(R.string.profile_pin_needed, AppToast.Kind.WARN)
                        // Only the callback sets kid = true and rebuilds, so a cancelled code
                        // dialog leaves the profile as it was.
                        setProfilePin(id) {
                            Profiles.update(currentProfile(id, edit).copy(kid = true))
                            refreshProfiles()
                        }
                    } else {
                        // Rebuilds the editor so the kid-only rows below appear or disappear.
                        Profiles.update(currentProfile(id, edit).copy(kid = on)); refreshProfiles()
                    }
                })
            // The pill reads "set" or "change" from the stored profile. refreshProfiles runs only
            // after a code is saved.
            add(Row.Action(s(R.string.profile_pin), s(R.string.profile_pin_help), R.drawable.ic_lock,
                value = { s(if (currentProfile(id, edit).hasPin) R.string.profile_pin_change else R.string.profile_pin_set) }) {
                    setProfilePin(id) { refreshProfiles() }
                })
            // Chosen from the snapshot when rows are built; the rebuilds after the kid toggle keep
            // this in step.
            if (edit.kid) {
                add(Row.Multi(
                    title = s(R.string.profile_groups), help = s(R.string.profile_groups_help),
                    all = { ChannelRepository.groups }, get = { currentProfile(id, edit).allowedGroups },
                    set = { Profiles.update(currentProfile(id, edit).copy(allowedGroups = it)) },
                    summary = { if (it == 0) s(R.string.profile_all) else getString(R.string.profile_allowed_n, it) }))
                // Les catégories films / séries autorisées, construites depuis le
                // catalogue déjà chargé (rangées absentes s'il est vide).
                val mc = CatalogRepository.allMovieCategories
                // mc and sc are read once per build, so categories loaded later appear only after
                // the editor is rebuilt.
                val sc = CatalogRepository.allSeriesCategories
                // Stored ids are shown as category names, and picked names are mapped back to
                // every category with that name. With two categories both named "Kids", picking
                // that name allows both ids.
                if (mc.isNotEmpty()) add(Row.Multi(
                    title = s(R.string.profile_mcats), help = s(R.string.profile_cats_help),
                    all = { mc.map { it.name } },
                    get = { currentProfile(id, edit).allowedMovieCats.mapNotNull { cid -> mc.firstOrNull { it.id == cid }?.name }.toSet() },
                    set = { names -> Profiles.update(currentProfile(id, edit).copy(
                        allowedMovieCats = mc.filter { it.name in names }.map { it.id }.toSet())) },
                    summary = { if (it == 0) s(R.string.profile_all) else getString(R.string.profile_allowed_n, it) }))
                // The series list uses the same id-to-name round trip as the movie list, over sc.
                if (sc.isNotEmpty()) add(Row.Multi(
                    title = s(R.string.profile_scats), help = s(R.string.profile_cats_help),
                    all = { sc.map { it.name } },
                    get = { currentProfile(id, edit).allowedSeriesCats.mapNotNull { cid -> sc.firstOrNull { it.id == cid }?.name }.toSet() },
                    set = { names -> Profiles.update(currentProfile(id, edit).copy(
                        allowedSeriesCats = sc.filter { it.name in names }.map { it.id }.toSet())) },
                    summary = { if (it == 0) s(R.string.profile_all) else getString(R.string.profile_allowed_n, it) }))
                // Le COUVRE-FEU: heure de coupure du profil. Vide = pas de couvre-feu.
                add(Row.Choice(s(R.string.profile_bedtime), s(R.string.profile_bedtime_help),
                    listOf("" to s(R.string.profile_bedtime_none)) +
                        listOf("19:00", "19:30", "20:00", "20:30", "21:00", "21:30", "22:00", "22:30", "23:00").map { it to it },
                    get = { currentProfile(id, edit).bedtime },
                    set = { Profiles.update(currentProfile(id, edit).copy(bedtime = it)) }))
            }
            // Le profil par défaut (1) ne se supprime pas.
            if (id != Profiles.MAIN_ID) add(Row.Action(s(R.string.profile_delete), s(R.string.profile_delete_help),
                R.drawable.ic_delete, danger = true) {
                    // The confirmation shows the profile's current name. On accept the profile is
                    // removed and editingProfile cleared before the rebuild, so the list comes
                    // back without it.
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle(R.string.profile_delete)
                        .setMessage(getString(R.string.profile_delete_confirm, currentProfile(id, edit).name))
                        .setPositiveButton(R.string.profile_delete) { _, _ ->
                            Profiles.remove(this@SettingsActivity, id)
                            editingProfile = null
                            toast(R.string.profile_deleted, AppToast.Kind.SUCCESS); refreshProfiles()
                        }
                        .setNegativeButton(R.string.cancel, null).show()
                })
            // Leaves the editor the same way the back key does.
            add(Row.Action(s(R.string.profile_edit_back), null, R.drawable.ic_back) {
                editingProfile = null; refreshProfiles()
            })
        }
    }

    /** Le profil à jour, ou la copie de départ s'il n'existe plus. */
    private fun currentProfile(id: Int, fallback: Profiles.Profile) = Profiles.get(id) ?: fallback

    /**
     * Rebuilds the current section, which in the Profiles section means list or editor depending
     * on editingProfile.
     */
    private fun refreshProfiles() = showSection(current)

    /**
     * Asks for a name and creates a profile. A blank name closes the dialog without creating
     * anything, and a null from Profiles.add shows the limit warning. On success the new id is
     * stored in editingProfile, so the screen opens straight into its editor.
     */
    private fun addProfile() {
        val edit = EditText(this).apply {
            hint = getString(R.string.profile_name_hint)
            setSingleLine()
            inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        // The padding values are raw pixels and do not scale with screen density.
        val wrap = FrameLayout(this).apply { setPadding(48, 16, 48, 0); addView(edit) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.profile_add).setView(wrap)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = edit.text.toString().trim()
                if (name.isEmpty()) return@setPositiveButton
                val p = Profiles.add(this, name) ?: run {
                    toast(R.string.profile_max, AppToast.Kind.WARN); return@setPositiveButton
                }
                editingProfile = p.id
                showSection(current)
            }
            .setNegativeButton(R.string.cancel, null).create()
        Keyboard.hideOnDismiss(dialog)
        // The lambda given to Keyboard.manage moves focus to the Save button. getButton returns
        // null before show(), hence the safe call.
        Keyboard.manage(edit) { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
        // Focus is requested after show() so the field in the now visible dialog receives it.
        edit.requestFocus()
    }

    /**
     * A profile deleted before the dialog opens makes this return without showing anything.
     */
    private fun renameProfile(id: Int) {
        val p = Profiles.get(id) ?: return
        val edit = EditText(this).apply {
            setText(p.name); setSingleLine()
            inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        val wrap = FrameLayout(this).apply { setPadding(48, 16, 48, 0); addView(edit) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.profile_rename).setView(wrap)
            .setPositiveButton(R.string.save) { _, _ ->
                val n = edit.text.toString().trim()
                if (n.isEmpty()) return@setPositiveButton
                // Copies from the freshest stored profile, falling back to the one read on open,
                // so fields changed in between are kept and only the name is replaced.
                Profiles.update((Profiles.get(id) ?: p).copy(name = n))
                showSection(current)
            }
            .setNegativeButton(R.string.cancel, null).create()
        Keyboard.hideOnDismiss(dialog)
        Keyboard.manage(edit) { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
        // Selecting the whole name lets the first key press replace it.
        edit.requestFocus(); edit.selectAll()
    }

    /** Définit / change le code local d'un profil (l'ancien est demandé s'il existe). */
    private fun setProfilePin(id: Int, onDone: () -> Unit) {
        // When the profile already has a code, the dialog gets a check that verifies the old code
        // against the stored profile. Without a code, check is null and only a new code is asked
        // for.
        val p = Profiles.get(id) ?: return
        val check = if (p.hasPin) { { pin: String -> Profiles.checkPin(Profiles.get(id) ?: p, pin) } } else null
        PinDialogs.setLocal(this, getString(R.string.profile_pin_title, p.name), check) { pin ->
                Profiles.update((Profiles.get(id) ?: p).copy(pinHash = Profiles.hash(pin)))
                toast(R.string.pin_created, AppToast.Kind.SUCCESS); onDone()
            }
    }

    /**
     * The modulo keeps an avatar index past the end in range: with 8 avatars, index 9 gives icon
     * 1.
     */
    private fun avatarIcon(p: Profiles.Profile) = Profiles.AVATARS[p.avatar % Profiles.AVATARS.size]

    /**
     * Any exception from the check becomes null and is reported as a failure. A result that is not
     * newer shows the installed version, and a newer one is passed to UpdateManager.propose.
     */
    private fun checkUpdate() {
        lifecycleScope.launch {
            val update = try {
                UpdateManager.check(this@SettingsActivity)
            } catch (e: Exception) {
                null
            }
            when {
                update == null -> toast(R.string.update_check_failed, AppToast.Kind.ERROR)
                !update.isNewer -> toast(getString(R.string.update_none, BuildConfig.VERSION_NAME), AppToast.Kind.SUCCESS)
                else -> UpdateManager.propose(this@SettingsActivity, update)
            }
        }
    }

    /** Saisie de l'adresse du portail. */
    private fun editPortal() {
        val edit = EditText(this).apply {
            setText(PortalApi.baseUrl(this@SettingsActivity))
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine()
        }
        val wrap = FrameLayout(this).apply { setPadding(48, 16, 48, 0); addView(edit) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.set_portal).setView(wrap)
            .setPositiveButton(R.string.save) { _, _ ->
                val value = edit.text.toString().trim()
                if (!value.startsWith("http://") && !value.startsWith("https://")) {
                    toast(R.string.portal_invalid, AppToast.Kind.ERROR); return@setPositiveButton
                }
                // The URL is saved before testPortal runs, so a failed test does not undo it. The
                // redraw shows the new address on the portal row.
                PortalApi.saveBaseUrl(this, value)
                rowAdapter.notifyDataSetChanged()
                lifecycleScope.launch { testPortal(value) }
            }
            .setNegativeButton(R.string.cancel, null).create()
        Keyboard.hideOnDismiss(dialog)
        Keyboard.manage(edit) { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
        edit.requestFocus()
    }

    /** Saisie de l'URL du serveur DNS-over-HTTPS (en https://). */
    private fun editDnsUrl() {
        val edit = EditText(this).apply {
            setText(Settings.dnsCustomUrl.ifBlank { "https://" })
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine()
        }
        val wrap = FrameLayout(this).apply { setPadding(48, 16, 48, 0); addView(edit) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.dns_custom)
            .setMessage(R.string.dns_custom_help)
            .setView(wrap)
            .setPositiveButton(R.string.save) { _, _ ->
                val url = edit.text.toString().trim()
                if (!url.startsWith("https://") || url.length < 12) {
                    toast(R.string.dns_custom_invalid, AppToast.Kind.ERROR)
                } else {
                    Settings.dnsCustomUrl = url
                    // The mode switches to custom only here, after a valid URL, and Net.reset
                    // follows so the new setting takes effect.
                    Settings.dnsMode = "custom"
                    Net.reset()
                    rowAdapter.notifyDataSetChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null).create()
        Keyboard.hideOnDismiss(dialog)
        // Unlike the other dialogs, no Keyboard.manage call is made here, so no lambda moves focus
        // to Save.
        dialog.show()
    }

    /** Ouvre une liste de choix dans la feuille latérale. */
    private fun openChoice(row: Row.Choice, pos: Int) {
        // The current value is read once, to mark the matching option. The sheet callback receives
        // the picked index into options.
        val cur = row.get()
        sheet.show(
            row.title, row.help,
            row.options.map { SideSheet.Item(it.second, selected = it.first == cur) },
        ) { i ->
            row.set(row.options[i].first)
            // Redraws only this row; the data observer also refreshes the footer.
            rowAdapter.notifyItemChanged(pos)
        }
    }

    /** Fait tourner une option sur place au clavier, sans ouvrir la feuille. */
    private fun cycleChoice(row: Row.Choice, pos: Int) {
        // A stored value missing from options gives -1, so (−1 + 1) % n selects the first option.
        // From the last of 3 options, (2 + 1) % 3 wraps to 0.
        val i = row.options.indexOfFirst { it.first == row.get() }
        row.set(row.options[(i + 1) % row.options.size].first)
        rowAdapter.notifyItemChanged(pos)
        // Le focus revient sur la rangée redessinée.
        listRows.post { listRows.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    /**
     * Liste à choix MULTIPLES : après chaque case cochée ou décochée, la
     * feuille est rouverte sur le nouvel état.
     */
    private fun openMulti(row: Row.Multi, pos: Int, focus: Int = -1) {
        // all and sel are read fresh on every opening, so the reopened sheet shows whatever set()
        // actually stored. An empty list shows a warning instead of an empty sheet.
        val all = row.all()
        if (all.isEmpty()) {
            toast(R.string.no_channels_in_group, AppToast.Kind.WARN); return
        }
        val sel = row.get()
        sheet.show(
            row.title, row.help,
            all.map { SideSheet.Item(it, selected = it in sel) },
            initialFocus = focus,
        ) { i ->
            row.set(if (all[i] in sel) sel - all[i] else sel + all[i])
            rowAdapter.notifyItemChanged(pos)
            // On rouvre la feuille sur le nouvel état en gardant la position
            // du curseur.
            openMulti(row, pos, focus = i)
        }
    }

    /**
     * Grille de droite : toucher ou OK bascule / ouvre la rangée, ▶ fait
     * tourner les options sur place.
     */
    internal inner class RowAdapter : RecyclerView.Adapter<RowAdapter.VH>() {
        // Stable ids keep the focused row's view through notifyDataSetChanged, so focus does not
        // fall back to a section item (whose focus listener would switch sections).
        init { setHasStableIds(true) }
        /**
         * The id is the position, so the view at a given index is kept across notifyDataSetChanged
         * even when a new section puts a different row there.
         */
        override fun getItemId(position: Int) = position.toLong()

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.imgIcon)
            val title: TextView = v.findViewById(R.id.txtTitle)
            val desc: TextView = v.findViewById(R.id.txtDesc)
            val value: TextView = v.findViewById(R.id.txtValue)
            val chevron: ImageView = v.findViewById(R.id.imgChevron)
        }

        /**
         * Listeners are attached once per holder and look up their row through
         * bindingAdapterPosition when they fire. That position is -1 for a holder that is not
         * bound, and every listener checks for it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_setting, parent, false)
            val h = VH(v)
            v.setOnClickListener {
                val p = h.bindingAdapterPosition
                if (p >= 0) activate(rows[p], p)
            }
            v.setOnFocusChangeListener { view, f ->
                Focus.animate(view, f, 1.02f)
                val p = h.bindingAdapterPosition
                // A row with no help text restores the default help line.
                if (f && p >= 0) txtHelp.text = rows[p].help ?: getString(R.string.settings_help_default)
            }
            // Only key-down events are handled. The right key changes a choice or toggle in place,
            // and every other key returns false so the default handling (focus moves, OK clicks)
            // goes on.
            v.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val p = h.bindingAdapterPosition
                if (p < 0) return@setOnKeyListener false
                when (val r = rows[p]) {
                    is Row.Choice -> if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT /* droite: option suivante */) {
                        cycleChoice(r, p); true
                    } else false
                    is Row.Toggle -> if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Unlike a click, the right-key path also posts a focus request, so the
                        // redrawn row keeps focus.
                        r.set(!r.get()); notifyItemChanged(p)
                        // Le focus revient sur la rangée redessinée.
                        listRows.post { listRows.findViewHolderForAdapterPosition(p)?.itemView?.requestFocus() }
                        true
                    } else false
                    else -> false
                }
            }
            return h
        }

        override fun getItemCount() = rows.size

        /**
         * Binding first resets the shared parts of the layout, then applies what the row type
         * needs.
         */
        override fun onBindViewHolder(h: VH, position: Int) {
            val r = rows[position]
            h.title.text = r.title
            // Builds a normal style from the current typeface, which undoes the bold a header may
            // have left on a recycled view.
            h.title.typeface = Typeface.create(h.title.typeface, Typeface.NORMAL)
            h.icon.imageTintList = ColorStateList.valueOf(AppToast.themeColor(this@SettingsActivity, R.attr.mpText2))
            // Tous les états reposent à CHAQUE liaison: une rangée recyclée
            // comme en-tête ne doit rien garder des extras précédents.
            h.desc.visibility = View.GONE
            h.icon.visibility = View.GONE
            h.chevron.visibility = View.VISIBLE
            h.value.visibility = View.VISIBLE
            h.value.setBackgroundResource(R.drawable.pill_bg)
            h.value.setTextColor(AppToast.themeColor(this@SettingsActivity, R.attr.mpAccent))
            h.title.setTextColor(AppToast.themeColor(this@SettingsActivity, R.attr.mpText))
            h.itemView.isFocusable = r !is Row.Header
            h.itemView.isClickable = r !is Row.Header
            h.itemView.setBackgroundResource(if (r is Row.Header) 0 else R.drawable.item_bg)
            // 66 dp becomes pixels through the display density, so at density 2.0 a row is at
            // least 132 px tall; headers have no minimum.
            h.itemView.minimumHeight = if (r is Row.Header) 0 else (66 * resources.displayMetrics.density).toInt()
            when (r) {
                is Row.Header -> {
                    h.title.setTextColor(AppToast.themeColor(this@SettingsActivity, R.attr.mpAccent))
                    h.title.setTypeface(h.title.typeface, Typeface.BOLD)
                    if (r.icon != 0) {
                        h.icon.visibility = View.VISIBLE
                        h.icon.setImageResource(r.icon)
                        h.icon.imageTintList = ColorStateList.valueOf(AppToast.themeColor(this@SettingsActivity, R.attr.mpAccent))
                    }
                    h.value.visibility = View.GONE
                    h.chevron.visibility = View.INVISIBLE
                }
                is Row.Action -> {
                    if (r.icon != 0) { h.icon.visibility = View.VISIBLE; h.icon.setImageResource(r.icon) }
                    // La valeur actuelle d'une action (ex. l'adresse du portail).
                    val v = r.value()
                    h.value.text = v ?: ""
                    h.value.visibility = if (v != null) View.VISIBLE else View.GONE
                    h.chevron.visibility = if (v == null) View.INVISIBLE else View.VISIBLE
                    if (r.danger) h.title.setTextColor(AppToast.themeColor(this@SettingsActivity, R.attr.mpDanger))
                }
                is Row.Info -> {
                    // Info values are evaluated again at each bind. The pill background is removed
                    // and the text is muted.
                    h.value.text = r.value()
                    // Une ligne de DONNÉES ne s'appuie pas: pas de pastille.
                    h.value.setBackgroundResource(0)
                    h.value.setTextColor(AppToast.themeColor(this@SettingsActivity, R.attr.mpText2))
                    h.chevron.visibility = View.INVISIBLE
                }
                is Row.Choice -> {
                    val cur = r.get()
                    // Shows the label of the matching option, or the raw stored value when none
                    // matches.
                    h.value.text = r.options.firstOrNull { it.first == cur }?.second ?: cur
                }
                is Row.Multi -> {
                    val all = r.all()
                    // Only stored entries still present in all are counted. With {A, B, Z} stored
                    // and groups [A, B, C], the summary gets 2.
                    val n = r.get().count { it in all }
                    h.value.text = r.summary(n)
                }
                is Row.Toggle -> {
                    val on = r.get()
                    // Activé / désactivé en toutes lettres, dans la couleur de l'état.
                    h.value.text = getString(if (on) R.string.on else R.string.off)
                    // An enabled toggle uses the success pill and colour; a disabled one uses the
                    // default pill with muted text.
                    h.value.setBackgroundResource(if (on) R.drawable.pill_success_bg else R.drawable.pill_bg)
                    h.value.setTextColor(AppToast.themeColor(this@SettingsActivity, if (on) R.attr.mpSuccess else R.attr.mpText2))
                    h.chevron.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Headers and Info rows do nothing on click; a Toggle flips and redraws its row.
         */
        private fun activate(r: Row, p: Int) {
            when (r) {
                is Row.Toggle -> { r.set(!r.get()); notifyItemChanged(p) }
                is Row.Choice -> openChoice(r, p)
                is Row.Multi -> openMulti(r, p)
                is Row.Action -> r.run()
                else -> Unit
            }
        }
    }

    /** Colonne de gauche : les sections. */
    private inner class SectionAdapter : RecyclerView.Adapter<SectionAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.imgIcon)
            val name: TextView = v.findViewById(R.id.txtName)
        }

        /**
         * Section holders: focus alone opens a section, and OK also moves focus into the grid.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_setting_section, parent, false)
            val h = VH(v)
            // OK ouvre la section et passe le focus à sa première rangée; le
            // simple focus ouvre déjà la section.
            v.setOnClickListener {
                val p = h.bindingAdapterPosition
                if (p < 0) return@setOnClickListener
                // Clicking the section already shown does not rebuild it, and focusFirstRow is
                // posted either way so the grid has been laid out first.
                if (sections[p] != current) showSection(sections[p])
                listRows.post { focusFirstRow() }
            }
            v.setOnFocusChangeListener { view, f ->
                Focus.animate(view, f, 1.03f)
                val p = h.bindingAdapterPosition
                // showSection calls notifyDataSetChanged, which RecyclerView does not allow during
                // a layout pass, so the switch is posted when the grid is mid-layout.
                if (f && p >= 0 && sections[p] != current) {
                    // Pendant un calcul de mise en page de la grille, le
                    // changement de section est reporté.
                    if (listRows.isComputingLayout) {
                        listRows.post { showSection(sections[p]) }
                    } else showSection(sections[p])
                }
            }
            return h
        }

        override fun getItemCount() = sections.size

        /**
         * isActivated here must match the loop in showSection, which only updates holders already
         * attached.
         */
        override fun onBindViewHolder(h: VH, position: Int) {
            val s = sections[position]
            h.icon.setImageResource(s.icon)
            h.name.text = getString(s.title)
            h.itemView.isActivated = s == current
        }
    }
}
