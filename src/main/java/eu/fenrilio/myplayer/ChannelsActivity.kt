/*
 * Runs the list screen, with the left pane showing live groups or VOD categories and the right
 * pane showing channels or a poster grid. onCreate binds the views, registers the catalogue
 * listener, opens the saved section and calls load. load fills ChannelRepository and
 * CatalogRepository in separate coroutines. Live renders go renderLive, then renderGroups, then
 * showGroup; VOD renders go showVodCategory, then showVodCategoryResult, then renderVodList. The
 * fields section, group, vodCat and rows decide what GroupAdapter binds and which row is
 * activated, and listGen is shared by both sides, so a live group change also discards a VOD
 * result still being computed.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.SideSheet
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Écran des listes, en trois sections : Direct (groupes à gauche, chaînes du groupe à droite),
 * Films et Séries (catégories à gauche, affiches à droite). Les playlists sont celles que le
 * portail a données en dernier (PortalApi.cached()).
 */
class ChannelsActivity : BaseActivity() {

    /** Rangée de la colonne de gauche : groupe du direct ou catégorie VOD ; count < 0 = sans nombre. */
    private data class GroupRow(val id: String, val label: String, val count: Int = -1, val icon: Int = 0)

    /**
     * Left pane shared by both modes; its rows come from liveRows or vodRows depending on section.
     */
    private lateinit var listGroups: RecyclerView
    private lateinit var listChannels: RecyclerView
    private lateinit var listVod: RecyclerView
    /**
     * Section tabs; showSection marks the current one through isActivated.
     */
    private lateinit var btnSecLive: TextView
    private lateinit var btnSecMovies: TextView
    private lateinit var btnSecSeries: TextView
    /**
     * Opens groupOptions for the current group; visible only in the live section, the reverse of
     * btnSort.
     */
    private lateinit var btnGroup: View
    private lateinit var btnSort: TextView
    private lateinit var txtGroupTitle: TextView
    private lateinit var txtSectionInfo: TextView
    private lateinit var emptyBox: View
    private lateinit var txtEmpty: TextView
    /**
     * Visible while channels load into an empty repository, during retryFailed, or while the
     * catalogue loads with an empty poster grid.
     */
    private lateinit var progLoading: ProgressBar
    /**
     * Banner naming the failed playlists; a click runs retryFailed.
     */
    private lateinit var messageBox: View
    private lateinit var txtMessage: TextView

    /**
     * Read once in onCreate from the portal's cached answer; when empty, load stops at the
     * no_playlists message.
     */
    private var playlists: List<Playlist> = emptyList()
    /**
     * True from the start of load until ChannelRepository.load returns; meanwhile renderLive keeps
     * an unknown group and showGroup shows the loading message instead of an empty list.
     */
    private var loadingChannels = false

    /** Section affichée : "live", "movies" ou "series" (celle de Settings.lastSection). */
    private var section = "live"
    /**
     * Live group shown: GROUP_ALL, GROUP_FAV, GROUP_RECENT or a real group name.
     */
    private var group = ChannelRepository.GROUP_ALL
    /**
     * VOD category shown; showSection resets it to CAT_ALL whenever the section changes.
     */
    private var vodCat = CatalogRepository.CAT_ALL
    /**
     * Replaced only by renderGroups, so GroupAdapter, pick and the title lookup in showVodCategory
     * all read the same list.
     */
    private var rows: List<GroupRow> = emptyList()

    /** Numéro de la dernière liste demandée : un résultat VOD plus ancien est jeté. */
    internal var listGen = 0
    /** "section|catégorie|tri" de la dernière liste VOD affichée. */
    internal var lastRenderedKey: String? = null

    /**
     * Both adapters call back into this activity: a click plays or opens the item, and a long
     * press opens its options sheet.
     */
    private val channelAdapter = ChannelAdapter(onClick = { play(it) }, onLongClick = { channelOptions(it) })
    private val vodAdapter = VodAdapter(onClick = { openVod(it) }, onLongClick = { vodOptions(it) })
    private val groupAdapter = GroupAdapter()
    /**
     * Held in a field so onDestroy can compare it by identity; it posts to the UI thread because
     * renderCatalogState touches views, and it does nothing in the live section or once finishing.
     */
    private val catalogListener: (String) -> Unit = { runOnUiThread { if (section != "live" && !isFinishing) renderCatalogState() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels)
        // Both repositories are initialised before any of their state is read below.
        ChannelRepository.init(this); CatalogRepository.init(this)

        listGroups = findViewById(R.id.listGroups)
        listChannels = findViewById(R.id.listChannels)
        listVod = findViewById(R.id.listVod)
        btnSecLive = findViewById(R.id.btnSecLive)
        btnSecMovies = findViewById(R.id.btnSecMovies)
        btnSecSeries = findViewById(R.id.btnSecSeries)
        btnGroup = findViewById(R.id.btnGroup)
        btnSort = findViewById(R.id.btnSort)
        txtGroupTitle = findViewById(R.id.txtGroupTitle)
        txtSectionInfo = findViewById(R.id.txtSectionInfo)
        emptyBox = findViewById(R.id.emptyBox)
        txtEmpty = findViewById(R.id.txtEmpty)
        progLoading = findViewById(R.id.progLoading)
        messageBox = findViewById(R.id.messageBox)
        txtMessage = findViewById(R.id.txtMessage)
        findViewById<TextView>(R.id.txtChannelsTitle).text = Settings.appName

        listGroups.layoutManager = LinearLayoutManager(this)
        listGroups.adapter = groupAdapter
        listGroups.itemAnimator = null
        listChannels.layoutManager = LinearLayoutManager(this)
        listChannels.adapter = channelAdapter
        listChannels.itemAnimator = null
        // As many poster columns as grid_col_min allows beside the group pane.
        val span = (resources.displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.left_pane)) /
            resources.getDimensionPixelSize(R.dimen.grid_col_min)
        // Example: a width of 1920 px, a left pane of 480 and a minimum column of 240 give (1920 -
        // 480) / 240 = 6 columns; a narrow screen still gets 2.
        listVod.layoutManager = GridLayoutManager(this, span.coerceAtLeast(2))
        listVod.adapter = vodAdapter
        listVod.itemAnimator = null

        btnSecLive.setOnClickListener { showSection("live") }
        btnSecMovies.setOnClickListener { showSection("movies") }
        btnSecSeries.setOnClickListener { showSection("series") }
        listOf(btnSecLive, btnSecMovies, btnSecSeries, btnGroup, btnSort).forEach { Focus.attach(it) }
        btnSort.setOnClickListener { cycleSort() }
        btnGroup.setOnClickListener { groupOptions(group) }
        messageBox.setOnClickListener { retryFailed() }
        // The empty box reacts only when it stands for a locked live group; every other empty
        // message ignores the click.
        emptyBox.setOnClickListener { if (section == "live" && Settings.isGroupLocked(group)) askUnlock() }

        // Registered before the first render so catalogue progress reaches the VOD status line.
        CatalogRepository.listener = catalogListener
        playlists = PortalApi(this).cached()?.playlists.orEmpty()
        applyListSettings()
        // With VOD off, the saved section is ignored and the live list opens.
        section = if (Settings.showVod) Settings.lastSection else "live"
        showSection(section)
        // Autoplay needs the intent extra and a fresh start: a recreated activity, with
        // savedInstanceState non-null, never replays the last channel.
        load(savedInstanceState == null && intent.getBooleanExtra("autoplay", false))
    }

    override fun onResume() {
        super.onResume()
        applyListSettings()
        // Settings may have hidden groups, turned the VOD sections off or changed the profile.
        if (section != "live" && !Settings.showVod) showSection("live")
        else if (section == "live") renderLive() else vodAdapter.refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Another instance may have registered its own listener since; only this one's is cleared.
        if (CatalogRepository.listener === catalogListener) CatalogRepository.listener = null
    }

    /** Chaînes puis guide (programme en cours), et catalogue VOD en parallèle. */
    private fun load(autoplay: Boolean) {
        // No playlists: no coroutine starts and loadingChannels stays false.
        if (playlists.isEmpty()) {
            showEmpty(getString(R.string.no_playlists)); return
        }
        loadingChannels = true
        lifecycleScope.launch {
            // The spinner and the interim group view appear only when the repository is empty;
            // with channels already in memory, the current list stays up while it reloads.
            if (ChannelRepository.channels.isEmpty()) {
                progLoading.visibility = View.VISIBLE
                if (section == "live") showGroup(group)
            }
            ChannelRepository.load(playlists)
            loadingChannels = false
            progLoading.visibility = View.GONE
            // The start group is chosen only after loading, so startGroup can see whether any
            // favorites exist.
            group = startGroup()
            if (section == "live") renderLive()
            renderBanner()
            // autoplay resumes the last channel once, on the first start of this screen.
            if (autoplay) ChannelRepository.lastKey?.let { ChannelRepository.get(it) }?.let { play(it) }
            // The list is redrawn for the now-playing line only when that option is on and
            // ensureLoaded reports a loaded guide.
            if (Settings.showNowInList && EpgRepository.ensureLoaded(this@ChannelsActivity))
                channelAdapter.notifyDataSetChanged()
        }
        // The catalogue loads in its own coroutine, so VOD waits neither for channels nor for the
        // guide.
        if (Settings.showVod) lifecycleScope.launch {
            CatalogRepository.load(playlists)
            // If a VOD section is shown when the catalogue arrives, its categories are rebuilt and
            // the current category reloaded without moving the focus.
            if (section != "live") { renderGroups(); showVodCategory(vodCat, keepFocus = true) }
        }
    }

    /**
     * Called from onCreate and from each onResume, so display changes made in Settings apply on
     * return.
     */
    private fun applyListSettings() {
        channelAdapter.compact = Settings.density == Settings.DENSITY_COMPACT
        channelAdapter.showNow = Settings.showNowInList
        channelAdapter.showLogos = Settings.showLogos
        findViewById<View>(R.id.sections).visibility = if (Settings.showVod) View.VISIBLE else View.GONE
    }

    /** Groupe d'ouverture selon Settings.startGroup : favoris (s'il y en a), tous, ou le dernier. */
    private fun startGroup(): String = when (Settings.startGroup) {
        Settings.GROUP_START_ALL -> ChannelRepository.GROUP_ALL
        // A missing or blank saved group falls back to all channels.
        Settings.GROUP_START_LAST -> Settings.lastGroup?.takeIf { it.isNotBlank() } ?: ChannelRepository.GROUP_ALL
        else -> if (ChannelRepository.favoriteCount() > 0) ChannelRepository.GROUP_FAV else ChannelRepository.GROUP_ALL
    }

    // ---------------------------------------------------------------- sections

    private fun showSection(sec: String) {
        // Switching to another section drops the chosen category; showing the same section again
        // keeps it.
        if (sec != section) vodCat = CatalogRepository.CAT_ALL
        // A VOD section is forced back to live when VOD is off, and this forced value is the one
        // saved in Settings.lastSection.
        section = if (Settings.showVod) sec else "live"
        Settings.lastSection = section
        val live = section == "live"
        btnSecLive.isActivated = live
        btnSecMovies.isActivated = section == "movies"
        btnSecSeries.isActivated = section == "series"
        listChannels.visibility = if (live) View.VISIBLE else View.GONE
        listVod.visibility = if (live) View.GONE else View.VISIBLE
        btnGroup.visibility = if (live) View.VISIBLE else View.GONE
        btnSort.visibility = if (live) View.GONE else View.VISIBLE
        if (live) renderLive()
        else {
            // The sort label is refreshed here because cycleSort may have changed Settings.vodSort
            // while another section was shown.
            btnSort.text = getString(R.string.sort_title, getString(sortLabel(Settings.vodSort)))
            renderGroups()
            showVodCategory(vodCat, keepFocus = true)
        }
    }

    private fun renderGroups() {
        rows = if (section == "live") liveRows() else vodRows()
        groupAdapter.notifyDataSetChanged()
    }

    // ---------------------------------------------------------------- direct

    private fun liveRows(): List<GroupRow> {
        val visible = ChannelRepository.visibleChannels()
        // Visible channels counted per group name; for example groups News, News, Sport give
        // News=2 and Sport=1.
        val counts = visible.groupingBy { it.group }.eachCount()
        fun pseudo(id: String, count: Int, icon: Int) = GroupRow(id, ChannelRepository.groupLabel(this, id), count, icon)
        // The three pseudo-groups always come first, with their own counts, then the visible
        // groups; a group with no visible channel shows 0.
        return listOf(
            pseudo(ChannelRepository.GROUP_ALL, visible.size, R.drawable.ic_apps),
            pseudo(ChannelRepository.GROUP_FAV, ChannelRepository.channelsFor(ChannelRepository.GROUP_FAV).size, R.drawable.ic_star),
            pseudo(ChannelRepository.GROUP_RECENT, ChannelRepository.channelsFor(ChannelRepository.GROUP_RECENT).size, R.drawable.ic_history),
        ) + ChannelRepository.visibleGroups().map { GroupRow(it, it, counts[it] ?: 0) }
    }

    /** Groupes et liste du groupe courant ; un groupe devenu invisible ramène à « tous ». */
    private fun renderLive() {
        // Nothing is rendered here while a VOD section is shown.
        if (section != "live") return
        renderGroups()
        // While channels are still loading, an absent group is kept, so the start group survives
        // until the data arrives.
        if (rows.none { it.id == group } && !loadingChannels) group = ChannelRepository.GROUP_ALL
        showGroup(group)
    }

    private fun showGroup(g: String, focusList: Boolean = false) {
        group = g
        // A VOD list still in flight must not replace this one.
        listGen++
        txtGroupTitle.text = ChannelRepository.groupLabel(this, g)
        // Redraws the left pane so the activated row follows the new group.
        groupAdapter.notifyDataSetChanged()
        // A locked group shows its lock, not its channels, until the PIN unlocks the groups.
        if (Settings.isGroupLocked(g)) {
            channelAdapter.items = emptyList()
            txtSectionInfo.text = ""
            showEmpty(getString(R.string.group_locked_preview))
            if (focusList) emptyBox.requestFocus()
            return
        }
        Perf.start("Groupe ${txtGroupTitle.text}")
        val list = ChannelRepository.channelsFor(g)
        channelAdapter.items = list
        Perf.endAfterDraw(listChannels)
        txtSectionInfo.text = getString(R.string.channels_count, list.size)
        // The order of these branches matters: a non-empty list hides the box, then no playlists,
        // loading, empty favorites and empty recents each get a message, and any other empty group
        // gets empty text, which hides the box.
        when {
            list.isNotEmpty() -> hideEmpty()
            playlists.isEmpty() -> showEmpty(getString(R.string.no_playlists))
            loadingChannels -> showEmpty(getString(R.string.loading_channels))
            g == ChannelRepository.GROUP_FAV -> showEmpty(getString(R.string.no_favorites))
            g == ChannelRepository.GROUP_RECENT -> showEmpty(getString(R.string.no_recents))
            else -> showEmpty("")
        }
        // Focus moves into the list only when asked and the list has items; post waits for the new
        // rows to be laid out, so child 0 exists.
        if (focusList && list.isNotEmpty()) {
            listChannels.scrollToPosition(0)
            listChannels.post { listChannels.getChildAt(0)?.requestFocus() }
        }
    }

    private fun play(c: Channel) {
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("key", c.key)
            .putExtra("group", group))
    }

    private fun channelOptions(c: Channel) {
        val fav = ChannelRepository.isFavorite(c.key)
        // Labels and actions share one list so the index returned by the sheet runs the matching
        // action; the catch-up entry appears only for supported channels and shifts the later
        // entries.
        val actions = ArrayList<Pair<SideSheet.Item, () -> Unit>>()
        actions += SideSheet.Item(getString(R.string.opt_watch), iconRes = R.drawable.ic_play) to { play(c) }
        actions += SideSheet.Item(getString(if (fav) R.string.opt_favorite_remove else R.string.opt_favorite_add),
            iconRes = if (fav) R.drawable.ic_star_outline else R.drawable.ic_star) to {
            // toggleFavorite returns true when the channel was added; renderLive then updates the
            // favorites count and list.
            val added = ChannelRepository.toggleFavorite(c.key)
            toast(if (added) R.string.favorite_added else R.string.favorite_removed,
                if (added) AppToast.Kind.SUCCESS else AppToast.Kind.INFO)
            renderLive()
        }
        if (Catchup.supports(c)) actions += SideSheet.Item(getString(R.string.opt_catchup), iconRes = R.drawable.ic_history) to {
            startActivity(Intent(this, CatchupActivity::class.java).putExtra(CatchupActivity.EXTRA_CHANNEL, c.key))
        }
        actions += SideSheet.Item(getString(R.string.opt_guide), iconRes = R.drawable.ic_guide) to {
            startActivity(Intent(this, GuideActivity::class.java).putExtra("key", c.key).putExtra("group", group))
        }
        sheet.show(getString(R.string.channel_options), c.name, actions.map { it.first }) { actions[it].second() }
    }

    /** Options d'un vrai groupe : le masquer, le verrouiller ou non, et (re)verrouiller la session. */
    private fun groupOptions(g: String) {
        // The pseudo-groups have no options; the sheet opens only for real groups.
        if (g == ChannelRepository.GROUP_ALL || g == ChannelRepository.GROUP_FAV || g == ChannelRepository.GROUP_RECENT) return
        val locked = g in Settings.lockedGroups
        val items = mutableListOf(
            SideSheet.Item(getString(R.string.opt_hide_group), iconRes = R.drawable.ic_hidden),
            SideSheet.Item(getString(if (locked) R.string.opt_unlock_group else R.string.opt_lock_group), iconRes = R.drawable.ic_lock),
        )
        // The third entry exists only while some group is locked, and it relocks or unlocks the
        // session.
        if (Settings.lockedGroups.isNotEmpty()) items += SideSheet.Item(
            getString(if (Settings.groupsUnlocked) R.string.lock_entry else R.string.unlock_entry), iconRes = R.drawable.ic_shield)
        sheet.show(getString(R.string.group_options), g, items) { i ->
            when (i) {
                0 -> {
                    // Once hidden, the group drops out of rows; if it was the current group,
                    // renderLive falls back to all.
                    Settings.hiddenGroups = Settings.hiddenGroups + g
                    toast(getString(R.string.group_hidden_toast, g))
                    renderLive()
                }
                // Locking and unlocking need the PIN; locked was read when the sheet opened.
                1 -> withPin(getString(if (locked) R.string.opt_unlock_group else R.string.opt_lock_group)) {
                    Settings.lockedGroups = if (locked) Settings.lockedGroups - g else Settings.lockedGroups + g
                    toast(getString(if (locked) R.string.group_unlocked_toast else R.string.group_locked_toast, g), AppToast.Kind.SUCCESS)
                    renderLive()
                }
                2 -> if (Settings.groupsUnlocked) {
                    Settings.groupsUnlocked = false; toast(R.string.locked_toast); renderLive()
                } else askUnlock()
            }
        }
    }

    /** Le PIN du portail déverrouille les groupes verrouillés pour la session. */
    private fun askUnlock() = withPin(getString(R.string.unlock_title)) {
        Settings.groupsUnlocked = true
        toast(R.string.unlocked_toast, AppToast.Kind.SUCCESS)
        renderLive()
    }

    private fun withPin(title: String, onOk: () -> Unit) {
        // Without a device key there is nothing to check the PIN against.
        val key = DeviceId.savedKey(this) ?: return
        PinDialogs.ask(this, PortalApi(this), DeviceId.mac(this), key, title) { onOk() }
    }

    /** Bandeau des playlists en échec ; OK relance seulement celles-là. */
    private fun renderBanner() {
        // Reports of the last channel load whose ok flag is false.
        val failed = ChannelRepository.reports.filter { !it.ok }
        messageBox.visibility = if (failed.isEmpty()) View.GONE else View.VISIBLE
        txtMessage.text = getString(R.string.playlist_error_banner, failed.joinToString(", ") { it.name })
    }

    private fun retryFailed() {
        progLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            // retryFailed reports whether anything changed, and only then is the live list
            // rebuilt; the toast follows ChannelRepository.partial after the retry.
            val changed = ChannelRepository.retryFailed(playlists)
            progLoading.visibility = View.GONE
            if (ChannelRepository.partial) toast(R.string.playlist_retry_ko, AppToast.Kind.WARN)
            else toast(R.string.playlist_retry_ok, AppToast.Kind.SUCCESS)
            renderBanner()
            if (changed) renderLive()
        }
    }

    // ---------------------------------------------------------------- films et séries

    private fun vodRows(): List<GroupRow> {
        // Four fixed entries come first, then the portal's categories; no row carries a count, so
        // none shows a number.
        val movies = section == "movies"
        val cats = if (movies) CatalogRepository.movieCategories else CatalogRepository.seriesCategories
        return listOf(
            GroupRow(CatalogRepository.CAT_ALL, getString(if (movies) R.string.vod_all_movies else R.string.vod_all_series), icon = R.drawable.ic_apps),
            GroupRow(CatalogRepository.CAT_FAV, getString(R.string.group_favorites), icon = R.drawable.ic_star),
            GroupRow(CatalogRepository.CAT_RECENT, getString(R.string.vod_recent), icon = R.drawable.ic_history),
            GroupRow(CatalogRepository.CAT_CONTINUE, getString(R.string.vod_continue), icon = R.drawable.ic_play),
        ) + cats.map { GroupRow(it.id, it.name) }
    }

    private fun showVodCategory(cat: String, keepFocus: Boolean = false) {
        vodCat = cat
        // The title stays empty while cat has no row yet, for example before the categories
        // arrive.
        txtGroupTitle.text = rows.firstOrNull { it.id == cat }?.label.orEmpty()
        groupAdapter.notifyDataSetChanged()
        // The request number, section and sort are captured now, so later changes cannot mix into
        // this result.
        val gen = ++listGen
        lifecycleScope.launch { showVodCategoryResult(gen, cat, keepFocus, section, Settings.vodSort) }
    }

    /** Charge la catégorie VOD hors du thread UI puis l'affiche, si la liste demandée est toujours d'actualité. */
    internal suspend fun showVodCategoryResult(
        gen: Int,
        cat: String,
        keepFocus: Boolean,
        sec: String,
        sort: String,
    ) {
        // Filtering and sorting run on Dispatchers.Default; any exception becomes null, which then
        // shows an error toast and an empty list.
        val list = withContext(Dispatchers.Default) {
            try {
                if (sec == "movies") CatalogRepository.movies(cat, sort) else CatalogRepository.seriesList(cat, sort)
            } catch (e: Exception) { null }
        }
        // A newer request changed listGen, or the activity is closing: this stale result is dropped
        // without a toast or render.
        if (gen != listGen || isFinishing) return
        if (list == null) toast(getString(R.string.status_error, getString(R.string.diag_error)), AppToast.Kind.ERROR)
        // The last flag is true only when section, category and sort match the previous render.
        renderVodList(cat, list ?: emptyList(), keepFocus, lastRenderedKey == "$sec|$cat|$sort")
        // Recorded after the render, so the next request compares against this one.
        lastRenderedKey = "$sec|$cat|$sort"
    }

    private fun renderVodList(cat: String, list: List<VodEntry>, keepFocus: Boolean, sameKey: Boolean) {
        // The same list again (catalogue reloaded) is diffed, so posters stay in place.
        vodAdapter.setItems(list, diff = sameKey)
        // A different list starts at the top, while a reload of the same list keeps its scroll
        // position.
        if (!sameKey) listVod.scrollToPosition(0)
        when {
            list.isNotEmpty() -> hideEmpty()
            cat == CatalogRepository.CAT_FAV -> showEmpty(getString(R.string.vod_no_fav))
            cat == CatalogRepository.CAT_CONTINUE -> showEmpty(getString(R.string.vod_no_continue))
            else -> showEmpty(getString(R.string.vod_none))
        }
        renderCatalogState()
        // Without keepFocus, focus goes to the first poster once the grid is laid out.
        if (!keepFocus && list.isNotEmpty()) listVod.post { listVod.getChildAt(0)?.requestFocus() }
    }

    /** Progression du catalogue, ou son état hors ligne / en échec, sinon le nombre de titres. */
    private fun renderCatalogState() {
        val loading = CatalogRepository.loading
        val failure = CatalogRepository.failure
        // The spinner shows only while the grid is empty, so a filled grid keeps its posters
        // visible during a reload.
        progLoading.visibility = if (loading && vodAdapter.itemCount == 0) View.VISIBLE else View.GONE
        txtSectionInfo.text = when {
            loading -> CatalogRepository.progress
            // A failure with content still held reads as offline since offlineSince, shown as
            // HH:mm; a failure with nothing held shows the error itself, and the empty box gets a
            // hint below.
            failure != null && CatalogRepository.hasContent -> getString(R.string.catalog_offline,
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(CatalogRepository.offlineSince)))
            failure != null -> getString(R.string.catalog_failed, failure)
            else -> getString(R.string.vod_count, vodAdapter.itemCount)
        }
        if (!loading && failure != null && vodAdapter.itemCount == 0) showEmpty(getString(R.string.catalog_failed_hint))
    }

    /**
     * Cycles recent, A to Z, rating, then back to recent; any other stored value restarts at
     * recent.
     */
    private fun cycleSort() {
        Settings.vodSort = when (Settings.vodSort) {
            Settings.VOD_SORT_RECENT -> Settings.VOD_SORT_AZ
            Settings.VOD_SORT_AZ -> Settings.VOD_SORT_RATING
            else -> Settings.VOD_SORT_RECENT
        }
        btnSort.text = getString(R.string.sort_title, getString(sortLabel(Settings.vodSort)))
        // The current category is requested again, so it comes back in the new order.
        showVodCategory(vodCat, keepFocus = true)
    }

    /**
     * Any value other than A to Z or rating is labelled as recent.
     */
    private fun sortLabel(sort: String) = when (sort) {
        Settings.VOD_SORT_AZ -> R.string.sort_az
        Settings.VOD_SORT_RATING -> R.string.sort_rating
        else -> R.string.sort_recent
    }

    private fun openVod(e: VodEntry) {
        startActivity(Intent(this, MovieActivity::class.java).putExtra(MovieActivity.EXTRA_KEY, e.key))
    }

    private fun vodOptions(e: VodEntry) {
        val fav = CatalogRepository.isFavorite(e.key)
        // Entry 0 opens the title and entry 1 toggles its favorite.
        sheet.show(e.name, null, listOf(
            SideSheet.Item(getString(R.string.vod_open), iconRes = R.drawable.ic_play),
            SideSheet.Item(getString(if (fav) R.string.opt_favorite_remove else R.string.opt_favorite_add),
                iconRes = if (fav) R.drawable.ic_star_outline else R.drawable.ic_star),
        )) { i ->
            if (i == 0) openVod(e)
            else {
                CatalogRepository.toggleFavorite(e.key)
                // In the favorites category the list is requested again so a removed title
                // disappears; elsewhere vodAdapter.refresh is called.
                if (vodCat == CatalogRepository.CAT_FAV) showVodCategory(vodCat, keepFocus = true) else vodAdapter.refresh()
            }
        }
    }

    // ---------------------------------------------------------------- commun

    private fun showEmpty(text: String) {
        // An empty text hides the box, so showEmpty("") means there is nothing to show.
        txtEmpty.text = text
        emptyBox.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun hideEmpty() { emptyBox.visibility = View.GONE }

    /** OK on a row shows its list and moves the focus into it; OK on the shown locked group asks the PIN. */
    private fun pick(r: GroupRow) {
        // In VOD, OK loads the category and moves focus to its first poster, because keepFocus is
        // false.
        if (section != "live") showVodCategory(r.id)
        else if (r.id == group && Settings.isGroupLocked(r.id)) askUnlock()
        else {
            // Saved for Settings.GROUP_START_LAST, which startGroup reads on the next load.
            Settings.lastGroup = r.id
            showGroup(r.id, focusList = true)
        }
    }

    private inner class GroupAdapter : RecyclerView.Adapter<GroupAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.imgIcon)
            val name: TextView = v.findViewById(R.id.txtName)
            val lock: ImageView = v.findViewById(R.id.imgLock)
            val count: TextView = v.findViewById(R.id.txtCount)
        }

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false)
            return VH(v).also { h ->
                v.setOnClickListener { h.bindingAdapterPosition.takeIf { it >= 0 }?.let { pick(rows[it]) } }
                v.setOnLongClickListener {
                    // The long press is reported as handled even when nothing opens, as in VOD
                    // sections where groups have no options.
                    h.bindingAdapterPosition.takeIf { it >= 0 && section == "live" }?.let { groupOptions(rows[it].id) }; true
                }
                v.setOnFocusChangeListener { fv, hasFocus -> Focus.animate(fv, hasFocus, 1.03f) }
            }
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val r = rows[position]
            h.name.text = r.label
            // Only rows with an icon, meaning the pseudo-groups and the fixed VOD entries, show
            // one.
            h.icon.visibility = if (r.icon != 0) View.VISIBLE else View.GONE
            if (r.icon != 0) h.icon.setImageResource(r.icon)
            h.lock.visibility = if (section == "live" && Settings.isGroupLocked(r.id)) View.VISIBLE else View.GONE
            // A count of -1 leaves the field blank; 0 is shown.
            h.count.text = if (r.count >= 0) r.count.toString() else ""
            // Marks the current row: the live group in the live section, otherwise the VOD
            // category.
            h.itemView.isActivated = r.id == (if (section == "live") group else vodCat)
        }
    }
}
