/*
 * Builds the home screen in stages. onCreate binds the views, wires the three horizontal lists and
 * every tile, then starts loading. onResume redraws the header and rows and restarts the minute
 * clock, which onPause stops. Loading runs as coroutines on lifecycleScope: channels from cache
 * and then from the network if stale, the guide, and the catalogue. Each of these calls renderRows
 * once its data lands, so the rows fill in one after another. renderRows only reads the shared
 * repositories and Settings, so it can run any number of times; the adapters just hold the lists
 * it assigns. The Refresh tile repeats the load with force, guarded by one in-flight flag.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.PosterView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Accueil du mode de démarrage « hub » : en-tête (salutation, horloge, profil, message de
 * l'opérateur, état du compte), tuiles vers les écrans, et trois rangées — continuer à regarder,
 * chaînes récentes, chaînes favorites — remplies dès que chaînes, guide et catalogue arrivent.
 */
class HubActivity : BaseActivity() {

    /**
     * Pure and in the companion, so it needs no activity. For example, hour 17 gives the afternoon
     * greeting, and both 23 and 4 fall to night.
     */
    companion object {
        /** Salutation de l'heure [hour] (0–23) : 5–11 h matin, 12–17 h après-midi, 18–22 h soir, sinon nuit. */
        fun greetingRes(hour: Int): Int = when (hour) {
            in 5..11 -> R.string.greeting_morning
            in 12..17 -> R.string.greeting_afternoon
            in 18..22 -> R.string.greeting_evening
            else -> R.string.greeting_night
        }
    }

    private lateinit var txtGreeting: TextView
    private lateinit var txtNotice: TextView
    private lateinit var clockBox: View
    private lateinit var txtClock: TextView
    private lateinit var txtDate: TextView
    private lateinit var imgProfile: ImageView
    private lateinit var txtProfile: TextView
    private lateinit var txtState: TextView
    private lateinit var tileCatchup: View
    private lateinit var rowContinue: View
    private lateinit var rowRecent: View
    private lateinit var rowChannels: View
    private lateinit var txtEmpty: View

    /**
     * Movies and series in progress; a click opens MovieActivity for either kind.
     */
    private val continueAdapter = PosterAdapter()
    // A recent channel plays in its own group; a favourite zaps through the favourites.
    private val recentAdapter = ChannelCardAdapter { play(it, it.group) }
    private val favAdapter = ChannelCardAdapter { play(it, ChannelRepository.GROUP_FAV) }
    /**
     * True from a Refresh press until that coroutine ends, so presses while a refresh runs are
     * ignored.
     */
    private var refreshing = false

    /**
     * Both formats take the default locale once, at construction, and are used only from
     * renderClock on the main looper.
     */
    private val clockFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
    private val clockHandler = Handler(Looper.getMainLooper())
    private val clockTick = object : Runnable {
        override fun run() {
            // Render first, then reschedule. For example, at 45.2 s past the minute,
            // currentTimeMillis % 60000 is 45200, so the delay is 14800 ms.
            renderClock()
            // Next tick at the start of the next minute, so the clock never lags a whole minute.
            clockHandler.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hub)
        // Initialised before loadAll and the first renderRows, both of which read these
        // repositories.
        ChannelRepository.init(this)
        CatalogRepository.init(this)
        Resume.init(this)

        txtGreeting = findViewById(R.id.txtGreeting)
        txtNotice = findViewById(R.id.txtNotice)
        clockBox = findViewById(R.id.clockBox)
        txtClock = findViewById(R.id.txtClock)
        txtDate = findViewById(R.id.txtDate)
        imgProfile = findViewById(R.id.imgProfile)
        txtProfile = findViewById(R.id.txtProfile)
        txtState = findViewById(R.id.txtState)
        tileCatchup = findViewById(R.id.tileCatchup)
        rowContinue = findViewById(R.id.rowContinue)
        rowRecent = findViewById(R.id.rowRecent)
        rowChannels = findViewById(R.id.rowChannels)
        txtEmpty = findViewById(R.id.txtEmpty)

        setupList(R.id.listContinue, continueAdapter)
        setupList(R.id.listRecent, recentAdapter)
        setupList(R.id.listChannels, favAdapter)

        tile(R.id.tileLive) { openSection("live") }
        tile(R.id.tileMovies) { openSection("movies") }
        tile(R.id.tileSeries) { openSection("series") }
        tile(R.id.tileSearch) { startActivity(Intent(this, SearchActivity::class.java)) }
        tile(R.id.tileGuide) { startActivity(Intent(this, GuideActivity::class.java)) }
        tile(R.id.tileCatchup) { startActivity(Intent(this, CatchupActivity::class.java)) }
        tile(R.id.tilePlaylists) { startActivity(Intent(this, PlaylistsActivity::class.java)) }
        tile(R.id.tileSettings) { startActivity(Intent(this, SettingsActivity::class.java)) }
        tile(R.id.tileRefresh) { refresh() }
        tile(R.id.tileAccount) {
            startActivity(Intent(this, SettingsActivity::class.java)
                .putExtra(SettingsActivity.EXTRA_SECTION, SettingsActivity.SEC_INFO))
        }
        tile(R.id.chipProfile) { startActivity(Intent(this, ProfilesActivity::class.java)) }

        // Initial focus for remote navigation goes to the Live tile.
        findViewById<View>(R.id.tileLive).requestFocus()
        // Loading happens only here, so returning to the screen redraws from memory in onResume
        // without a reload.
        loadAll()
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every return: the profile, the settings or the recents may have changed.
        renderHeader()
        renderRows()
        // Removing first keeps a second tick chain from starting; run() renders now and schedules
        // the next tick.
        clockHandler.removeCallbacks(clockTick)
        clockTick.run()
    }

    override fun onPause() {
        super.onPause()
        // No ticks while the screen is paused; onResume starts them again.
        clockHandler.removeCallbacks(clockTick)
    }

    private fun setupList(id: Int, adapter: RecyclerView.Adapter<*>) {
        findViewById<RecyclerView>(id).apply {
            layoutManager = LinearLayoutManager(this@HubActivity, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
        }
    }

    /**
     * Shared by the header tiles and the profile chip: a click runs the lambda, and Focus.attach
     * takes 1.06f here against 1.08f on the list cards.
     */
    private fun tile(id: Int, onClick: () -> Unit) {
        findViewById<View>(id).apply {
            setOnClickListener { onClick() }
            Focus.attach(this, 1.06f)
        }
    }

    /** Ouvre la liste sur la section [section] ("live", "movies", "series"). */
    private fun openSection(section: String) {
        // The section travels through Settings.lastSection; the Intent carries no extra.
        Settings.lastSection = section
        startActivity(Intent(this, ChannelsActivity::class.java))
    }

    /**
     * The group extra sets which list the player zaps through: the channel's own group for
     * recents, or the favourites group.
     */
    private fun play(c: Channel, group: String) {
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_KEY, c.key)
            .putExtra(PlayerActivity.EXTRA_GROUP, group))
    }

    /** Les listes du dernier sync du portail (l'écran d'activation l'a fait avant nous). */
    private fun playlists(): List<Playlist> = PortalApi(this).cached()?.playlists.orEmpty()

    // ── Chargement ----------------------------------------------------------

    /** Premier affichage : chaînes (cache d'abord, même périmé, puis réseau si périmé), guide, catalogue. */
    private fun loadAll() {
        // Read once, before both coroutines, so channels and catalogue load from the same list.
        val pl = playlists()
        // Channels and guide run in one coroutine and the catalogue in another, so a slow
        // catalogue does not hold back the channel rows.
        lifecycleScope.launch {
            try {
                // allowStale shows cached channels at once, even out of date. If they are stale, a
                // second load goes to the network and the rows redraw. Any failure is swallowed,
                // so the guide is still tried.
                ChannelRepository.load(pl, allowStale = true)
                renderRows()
                if (ChannelRepository.isStale()) { ChannelRepository.load(pl); renderRows() }
            } catch (_: Exception) {
            }
            // The guide only adds the programme now on air to the channel cards.
            if (EpgRepository.ensureLoaded(this@HubActivity)) renderRows()
        }
        lifecycleScope.launch {
            // A catalogue failure is ignored; the rows still redraw with whatever the catalogue
            // holds.
            try { CatalogRepository.load(pl) } catch (_: Exception) {}
            renderRows()
        }
    }

    /** Tuile « Actualiser » : recharge chaînes, guide et catalogue, puis annonce le résultat. */
    private fun refresh() {
        if (refreshing) return
        refreshing = true
        toast(R.string.hub_refreshing)
        val pl = playlists()
        lifecycleScope.launch {
            // Only the channel load decides ok, and an exception counts as failure. The guide and
            // catalogue outcomes never change the toast.
            val ok = try { ChannelRepository.load(pl, force = true) } catch (_: Exception) { false }
            renderRows()
            // The guide's freshness check would skip a reload, so its cache goes first.
            EpgRepository.clearCache(this@HubActivity)
            EpgRepository.ensureLoaded(this@HubActivity)
            try { CatalogRepository.load(pl, force = true) } catch (_: Exception) {}
            renderRows()
            // The count is read after the load, from the repository's current channel list.
            if (ok) toast(getString(R.string.channels_updated, ChannelRepository.channels.size), AppToast.Kind.SUCCESS)
            else toast(R.string.channels_update_failed, AppToast.Kind.ERROR)
            refreshing = false
        }
    }

    // ── En-tête -------------------------------------------------------------

    private fun renderHeader() {
        // Read on each onResume, so toggles made in Settings apply on return.
        txtGreeting.isVisible = Settings.showGreeting
        clockBox.isVisible = Settings.showClock
        // Also sets the greeting, whose text depends on the hour.
        renderClock()
        val notice = Settings.notice
        txtNotice.text = notice.orEmpty()
        // The notice line is hidden when Settings.notice is null.
        txtNotice.isVisible = notice != null

        val p = Profiles.current
        txtProfile.text = p.name
        // Modulo keeps stored indexes inside the arrays; for example, avatar 9 with 8 avatars
        // gives index 1.
        imgProfile.setImageResource(Profiles.AVATARS[p.avatar % Profiles.AVATARS.size])
        imgProfile.backgroundTintList = ColorStateList.valueOf(Profiles.COLORS[p.color % Profiles.COLORS.size])

        // État du compte au dernier sync du portail ; rien avant le premier.
        val info = PortalApi(this).cached()
        // Hidden until the first portal sync has been cached.
        txtState.isVisible = info != null
        if (info != null) {
            // canPlay wins. If it is false, status "banned" shows banned, and any other status
            // shows expired.
            txtState.text = getString(when {
                info.canPlay -> R.string.hub_state_active
                info.status == "banned" -> R.string.status_banned
                else -> R.string.status_expired
            })
            // Pill and colour follow canPlay alone, so banned and expired share the danger style.
            txtState.setBackgroundResource(if (info.canPlay) R.drawable.pill_success_bg else R.drawable.pill_danger_bg)
            txtState.setTextColor(AppToast.themeColor(this, if (info.canPlay) R.attr.mpSuccess else R.attr.mpDanger))
        }
    }

    /** Horloge, date et salutation (elle change avec l'heure). */
    private fun renderClock() {
        // One Date feeds greeting, clock and date, so they cannot disagree across a minute
        // boundary.
        val now = Date()
        if (Settings.showGreeting) {
            txtGreeting.setText(greetingRes(Calendar.getInstance().apply { time = now }.get(Calendar.HOUR_OF_DAY)))
        }
        txtClock.text = clockFmt.format(now)
        // Capitalises the weekday, which the date format may return in lower case.
        txtDate.text = dateFmt.format(now).replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }

    // ── Rangées -------------------------------------------------------------

    /** Remplit les rangées ; une rangée vide se cache, et le message d'accueil vide les remplace. */
    private fun renderRows() {
        // Coroutines can finish after the activity is finishing; nothing is redrawn then.
        if (isFinishing) return
        // Films then series from the continue category with an empty "" filter; the list is empty
        // when the setting is off.
        continueAdapter.items = if (Settings.showContinue)
            CatalogRepository.movies(CatalogRepository.CAT_CONTINUE, "") +
                CatalogRepository.seriesList(CatalogRepository.CAT_CONTINUE, "")
        else emptyList()
        recentAdapter.items = ChannelRepository.channelsFor(ChannelRepository.GROUP_RECENT)
        favAdapter.items = ChannelRepository.channelsFor(ChannelRepository.GROUP_FAV)
        rowContinue.isVisible = continueAdapter.items.isNotEmpty()
        rowRecent.isVisible = recentAdapter.items.isNotEmpty()
        rowChannels.isVisible = favAdapter.items.isNotEmpty()
        // The welcome message shows only when all three rows are hidden.
        txtEmpty.isVisible = !rowContinue.isVisible && !rowRecent.isVisible && !rowChannels.isVisible
        // The catch-up tile is hidden while no channel has an archive.
        tileCatchup.isVisible = Catchup.channelsWithArchive().isNotEmpty()
    }

    /**
     * The click action comes from the owner, which is how recents and favourites open different
     * groups.
     */
    private inner class ChannelCardAdapter(private val onClick: (Channel) -> Unit) :
        RecyclerView.Adapter<ChannelCardAdapter.VH>() {

        var items: List<Channel> = emptyList()
            set(value) { field = value; notifyDataSetChanged() }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_hub_channel, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val c = items[position]
            h.name.text = c.name
            h.logo.load(c.logo) {
                placeholder(R.drawable.ic_tv)
                error(R.drawable.ic_tv)
            }
            // Programme on air once the guide is there, the group until then.
            h.now.text = (if (EpgRepository.ready) EpgRepository.nowNext(c).now?.title else null) ?: c.group
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.imgLogo)
            val name: TextView = v.findViewById(R.id.txtName)
            val now: TextView = v.findViewById(R.id.txtNow)
            init {
                // getOrNull on bindingAdapterPosition skips a click that arrives while the item
                // has no position, during a rebind.
                v.setOnClickListener { items.getOrNull(bindingAdapterPosition)?.let(onClick) }
                Focus.attach(v, 1.08f)
            }
        }
    }

    private inner class PosterAdapter : RecyclerView.Adapter<PosterAdapter.VH>() {

        var items: List<VodEntry> = emptyList()
            set(value) { field = value; notifyDataSetChanged() }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) = VH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_hub_poster, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val e = items[position]
            h.title.text = e.name
            h.poster.load(e.poster) {
                placeholder(R.drawable.ic_tv)
                error(R.drawable.ic_tv)
            }
            // A series shows the progress of its last episode played.
            val pos = Resume.get(e.key) ?: Resume.lastEpisode(e.key)?.let { Resume.get(it) }
            // With no saved position, either for the entry or its last episode, the bar is hidden
            // and its value falls back to 0.
            h.progress.isVisible = pos != null
            h.progress.progress = pos?.percent ?: 0
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val poster: PosterView = v.findViewById(R.id.imgPoster)
            val title: TextView = v.findViewById(R.id.txtTitle)
            val progress: ProgressBar = v.findViewById(R.id.progResume)
            init {
                v.setOnClickListener {
                    // The same position guard as the channel cards; the key is read at click time.
                    items.getOrNull(bindingAdapterPosition)?.let {
                        startActivity(Intent(this@HubActivity, MovieActivity::class.java)
                            .putExtra(MovieActivity.EXTRA_KEY, it.key))
                    }
                }
                Focus.attach(v, 1.08f)
            }
        }
    }
}
