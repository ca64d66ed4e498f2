/*
 * Shows the detail screen for a movie or a series, found by the catalog key passed in the intent,
 * and closes itself when the key matches neither. onCreate fills the views from the cached catalog
 * entry first. It then fetches fuller details in lifecycleScope through loadMovieInfo or
 * loadSeriesInfo, and those re-render through renderMovieMeta or renderSeries. The fields movie,
 * series, info, seriesInfo and season are shared by every render path, and season drives the
 * season buttons, the episode list and the breadcrumb together. onResume re-renders from the
 * stored details, so resume points and watched marks refresh after the player closes. Play actions
 * start PlayerActivity with the stream and resume data as extras.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.PosterView
import eu.fenrilio.myplayer.ui.SideSheet
import kotlinx.coroutines.launch

/**
 * Movie / series detail screen: backdrop, poster, synopsis, action buttons and, for series,
 * the season picker with its episode list. Details load in the background.
 */
class MovieActivity : BaseActivity() {

    /**
     * Intent extra holding the catalog key; without it onCreate finishes immediately.
     */
    companion object { const val EXTRA_KEY = "key" }

    /**
     * Assigned once in onCreate before any view is touched; the favorite toggle and label read it.
     */
    private lateinit var key: String
    /**
     * Whichever of movie and series is non-null selects which setup block runs in onCreate; the
     * screen closes when both are null.
     */
    private var movie: Movie? = null
    private var series: Series? = null
    /**
     * Stays null until loadMovieInfo succeeds; the MENU key retries the load while it is still
     * null.
     */
    private var info: VodInfo? = null
    /**
     * Set only after a successful, non-null series load, so onResume re-renders the series only
     * once details exist.
     */
    internal var seriesInfo: SeriesInfo? = null
    /**
     * Season number currently shown; 0 means no season, and updateCrumb leaves it out then.
     */
    private var season = 0

    private lateinit var imgBackdrop: ImageView
    private lateinit var imgPoster: PosterView
    private lateinit var txtTitle: TextView
    private lateinit var txtMeta: TextView
    private lateinit var txtGenre: TextView
    private lateinit var txtCrumb: TextView
    private lateinit var txtPlot: TextView
    private lateinit var txtCredits: TextView
    private lateinit var btnPlay: Button
    private lateinit var btnResume: Button
    private lateinit var btnFav: Button
    private lateinit var seasonsScroll: View
    private lateinit var seasonsRow: LinearLayout
    private lateinit var listEpisodes: RecyclerView
    private val episodeAdapter = EpisodeAdapter()
    /**
     * Keys follow the order of si.seasons, so renderSeries can compare them with the season list
     * to decide whether the row must be rebuilt.
     */
    private var seasonButtons = mapOf<Int, Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie)
        // The repositories are initialised here, before the catalog lookups below use them.
        ChannelRepository.init(this)
        CatalogRepository.init(this)

        // The return after finish stops setup before any lateinit view is assigned or used.
        key = intent.getStringExtra(EXTRA_KEY) ?: run { finish(); return }
        movie = CatalogRepository.movie(key)
        series = CatalogRepository.seriesOf(key)
        if (movie == null && series == null) { finish(); return }

        imgBackdrop = findViewById(R.id.imgBackdrop)
        imgPoster = findViewById(R.id.imgPoster)
        txtTitle = findViewById(R.id.txtTitle)
        txtMeta = findViewById(R.id.txtMeta)
        txtGenre = findViewById(R.id.txtGenre)
        txtCrumb = findViewById(R.id.txtCrumb)
        txtPlot = findViewById(R.id.txtPlot)
        txtCredits = findViewById(R.id.txtCredits)
        btnPlay = findViewById(R.id.btnPlay)
        btnResume = findViewById(R.id.btnResume)
        btnFav = findViewById(R.id.btnFav)
        seasonsScroll = findViewById(R.id.seasonsScroll)
        seasonsRow = findViewById(R.id.seasons)
        listEpisodes = findViewById(R.id.listEpisodes)

        listEpisodes.layoutManager = LinearLayoutManager(this)
        listEpisodes.adapter = episodeAdapter
        listEpisodes.itemAnimator = null

        btnPlay.let { Focus.attach(it, 1.06f) }
        btnResume.let { Focus.attach(it, 1.06f) }
        btnFav.let { Focus.attach(it, 1.06f) }
        btnFav.setOnClickListener {
            // toggleFavorite returns the new state: true means the item was just added.
            val fav = CatalogRepository.toggleFavorite(key)
            toast(if (fav) R.string.favorite_added else R.string.favorite_removed,
                if (fav) AppToast.Kind.SUCCESS else AppToast.Kind.INFO)
            renderFav()
        }

        // Movie mode.
        movie?.let { m ->
            val cat = CatalogRepository.categoryName(true, m.categoryId)
            // Blank parts are filtered out, so a movie with no category name shows just the
            // section name without a trailing separator.
            txtCrumb.text = listOf(getString(R.string.sec_movies), cat.orEmpty())
                .filter { it.isNotBlank() }.joinToString(" › ")
            txtTitle.text = m.name
            imgPoster.load(m.icon) {
                placeholder(R.drawable.ic_tv)
                error(R.drawable.ic_tv)
            }
            // Rendering with null details first shows year, rating and resume state from the
            // cached entry before the network result arrives.
            renderMovieMeta(m, null)
            btnPlay.setOnClickListener { playMovie(m, 0L) }
            // If the resume point has vanished since rendering, the click does nothing.
            btnResume.setOnClickListener { Resume.get(m.key)?.let { playMovie(m, it.positionMs) } }
            loadMovieInfo(m)
        }

        // Series mode.
        series?.let { s ->
            updateCrumb(s)
            txtTitle.text = s.name
            imgPoster.load(s.cover) {
                placeholder(R.drawable.ic_tv)
                error(R.drawable.ic_tv)
            }
            imgBackdrop.load(s.backdrop)
            // Example: year "2019" and rating 7.4 give "2019 · ★ 7.4"; a rating of 0 or null is
            // dropped along with its separator.
            txtMeta.text = listOfNotNull(s.year,
                s.rating?.takeIf { it > 0 }?.let { "★ %.1f".format(it) }).joinToString(" · ")
            txtGenre.text = s.genre.orEmpty()
            txtPlot.text = s.plot.orEmpty()
            txtCredits.text = s.cast?.let { getString(R.string.vod_cast, it) }.orEmpty()
            // The season picker and episode list are made visible only in series mode.
            seasonsScroll.isVisible = true
            listEpisodes.isVisible = true
            loadSeriesInfo(s)
        }

        renderFav()
        findViewById<TextView>(R.id.txtHint).setText(
            if (series != null) R.string.vod_sheet_hint else R.string.vod_sheet_hint_movie)
        // This runs after renderMovieMeta, so Play takes the initial focus even if that call
        // already focused Resume.
        btnPlay.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Refresh resume points and watched state.
        movie?.let { renderMovieMeta(it, info) }
        // keepSeason keeps the season the user was browsing, unless it is no longer in the list.
        seriesInfo?.let { si -> series?.let { renderSeries(it, si, keepSeason = true) } }
        renderFav()
    }

    private fun loadMovieInfo(m: Movie) {
        // The loading text sits in the credits area until renderMovieMeta or the error message
        // replaces it.
        txtCredits.text = getString(R.string.vod_loading)
        lifecycleScope.launch {
            try {
                // On failure info stays null, which is what lets the MENU key in onKeyDown trigger
                // a reload.
                info = CatalogRepository.vodInfo(m)
                renderMovieMeta(m, info)
            } catch (e: Exception) {
                // Show the error together with a hint on how to retry.
                txtCredits.text = getString(R.string.vod_info_failed,
                    PlaylistLoader.describe(e)) + " · " + getString(R.string.vod_info_retry_hint)
            }
        }
    }

    internal fun loadSeriesInfo(s: Series) {
        // Play is disabled and its listener cleared while loading, so it cannot act before
        // episodes exist.
        btnPlay.text = getString(R.string.vod_loading)
        btnPlay.isEnabled = false
        btnPlay.setOnClickListener(null)
        lifecycleScope.launch {
            val si = try { CatalogRepository.seriesInfo(s) }
            catch (e: Exception) {
                // The error is shown and the button retries.
                btnPlay.text = getString(R.string.vod_retry_reason, PlaylistLoader.describe(e))
                btnPlay.isEnabled = true
                // The retry calls this method again, which disables the button once more until the
                // result arrives.
                btnPlay.setOnClickListener { loadSeriesInfo(s) }
                btnPlay.requestFocus()
                return@launch
            }
            // A null result leaves Play disabled with no listener, as set before the launch.
            if (si == null) { btnPlay.text = getString(R.string.vod_unavailable); return@launch }
            seriesInfo = si
            renderSeries(s, si)
        }
    }

    private fun renderFav() {
        btnFav.text = getString(
            if (CatalogRepository.isFavorite(key)) R.string.opt_favorite_remove
            else R.string.opt_favorite_add)
    }

    /**
     * The year prefers the catalog's own year and falls back to the first four characters of the
     * release date. For example, "2019-05-01" gives "2019". The rating prefers the details, and a
     * duration of 5400 s shows as "1 h 30"; null entries drop out of the joined line.
     */
    private fun renderMovieMeta(m: Movie, i: VodInfo?) {
        txtMeta.text = listOfNotNull(
            m.year ?: i?.releaseDate?.take(4),
            i?.durationSecs?.takeIf { it > 0 }?.let { fmtDuration(it) },
            (i?.rating?.takeIf { it > 0 } ?: m.rating?.takeIf { it > 0 })?.let { "★ %.1f".format(it) },
            i?.age,
            i?.country,
        ).joinToString(" · ")
        // The genre falls back to the category name when the details have none or have not loaded.
        txtGenre.text = i?.genre ?: CatalogRepository.categoryName(true, m.categoryId).orEmpty()
        txtPlot.text = i?.plot.orEmpty()
        txtCredits.text = listOfNotNull(
            i?.director?.let { getString(R.string.vod_director, it) },
            i?.cast?.let { getString(R.string.vod_cast, it) },
        ).joinToString("\n")
        i?.backdrop?.let { imgBackdrop.load(it) }

        val resume = Resume.get(m.key)
        btnResume.isVisible = resume != null
        resume?.let {
            btnResume.text = getString(R.string.vod_resume_at, fmtTime(it.positionMs))
            // Focus moves to Resume only when neither button already has it, so a late details
            // load does not pull focus away from the user.
            if (!btnResume.hasFocus() && !btnPlay.hasFocus()) btnResume.requestFocus()
        }
        btnPlay.text = getString(if (Resume.isWatched(m.key)) R.string.vod_play_again else R.string.vod_play)
    }

    private fun playMovie(m: Movie, startMs: Long) {
        // Nothing starts when the catalog yields no stream URL.
        val url = CatalogRepository.movieUrl(m) ?: return
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("vod_url", url)
            .putExtra("vod_key", m.key)
            .putExtra("vod_title", m.name)
            .putExtra("vod_subtitle", txtGenre.text.toString())
            .putExtra("vod_poster", m.icon)
            .putExtra("vod_start", startMs))
    }

    /**
     * Called after the series load and from onResume; it refreshes the texts, the season choice,
     * the episode list and the Play target each time.
     */
    private fun renderSeries(s: Series, si: SeriesInfo, keepSeason: Boolean = false) {
        si.info.plot?.let { txtPlot.text = it }
        si.info.backdrop?.let { imgBackdrop.load(it) }
        txtCredits.text = listOfNotNull(
            si.info.director?.let { getString(R.string.vod_director, it) },
            (si.info.cast ?: s.cast)?.let { getString(R.string.vod_cast, it) },
        ).joinToString("\n")
        txtMeta.text = listOfNotNull(
            s.year ?: si.info.releaseDate?.take(4),
            getString(R.string.vod_seasons_n, si.seasons.size),
            s.rating?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
        ).joinToString(" · ")

        // Pick the season of the last-played episode when there is one, else the first.
        if (!keepSeason || season !in si.seasons) {
            val lastEpKey = Resume.lastEpisode(s.key)
            season = si.seasons.firstOrNull { sn ->
                si.episodes[sn]?.any { it.key(s.playlistId) == lastEpKey } == true
            } ?: si.seasons.firstOrNull() ?: 0
        }

        // The row is rebuilt only when the season list differs, so a refresh from onResume keeps
        // the existing buttons and their focus.
        if (si.seasons != seasonButtons.keys.toList()) {
            seasonsRow.removeAllViews()
            seasonButtons = si.seasons.associateWith { sn ->
                Button(this).apply {
                    text = getString(R.string.vod_season_n, sn)
                    setOnClickListener { selectSeason(s, si, sn) }
                    // Moving along the season row selects the season (no click needed).
                    onFocusChangeListener = View.OnFocusChangeListener { v, f ->
                        Focus.animate(v, f, 1.06f)
                        // The season != sn check avoids redundant reselection when focus returns
                        // to the already-selected button.
                        if (f && season != sn) selectSeason(s, si, sn)
                    }
                    seasonsRow.addView(this, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { marginEnd = 4 })
                }
            }
        }
        styleSeasons()
        // playlistId is set before items because the items setter redraws rows, and binding builds
        // episode keys from playlistId.
        episodeAdapter.playlistId = s.playlistId
        episodeAdapter.items = si.episodes[season].orEmpty()
        updateCrumb(s)

        // Play resumes the last episode if it has a resume point.
        val lastEpKey = Resume.lastEpisode(s.key)
        // All episodes are flattened in season order, so "first" means the earliest season and
        // episode.
        val target = si.seasons.flatMap { si.episodes[it].orEmpty() }
        // The last played episode counts only while it still has a resume point; after it is
        // finished or cleared, the choice falls through to the first unwatched episode.
        val resumeEp = target.firstOrNull { it.key(s.playlistId) == lastEpKey && Resume.get(lastEpKey) != null }
        // Otherwise the first unwatched episode, else the first one.
        val nextUp = resumeEp ?: target.firstOrNull { !Resume.isWatched(it.key(s.playlistId)) }
            ?: target.firstOrNull()
        // Example: if S1E1 is watched and S1E2 is not, with no resume point, Play reads as S1E2
        // and starts it from 0.
        btnPlay.isEnabled = nextUp != null
        btnPlay.text = when {
            nextUp == null -> getString(R.string.vod_unavailable)
            resumeEp != null -> getString(R.string.vod_resume_episode, resumeEp.season, resumeEp.num)
            else -> getString(R.string.vod_play_episode, nextUp.season, nextUp.num)
        }
        // In series mode the Play button carries the resume action, so the separate Resume button
        // stays hidden.
        btnResume.isVisible = false
        btnPlay.setOnClickListener {
            nextUp?.let {
                // The identity check means a stored position is used only when the target is the
                // resume episode; any other target starts at 0.
                val start = if (resumeEp === it) Resume.get(it.key(s.playlistId))?.positionMs ?: 0L else 0L
                playEpisode(s, it, start)
            }
        }
    }

    /**
     * Switching seasons changes only the highlighted button, the list and the crumb; the Play
     * target stays series-wide.
     */
    private fun selectSeason(s: Series, si: SeriesInfo, sn: Int) {
        if (season == sn) return
        season = sn
        styleSeasons()
        episodeAdapter.items = si.episodes[sn].orEmpty()
        updateCrumb(s)
    }

    /** The selected season solid, the others secondary. */
    private fun styleSeasons() {
        seasonButtons.forEach { (sn, b) ->
            val sel = sn == season
            b.setBackgroundResource(if (sel) R.drawable.button_primary_bg else R.drawable.button_bg)
            b.setTextColor(AppCompatResources.getColorStateList(
                this, if (sel) R.color.button_primary_text else R.color.button_text))
        }
    }

    /**
     * Example: the section, then the category name, then the "season 2" label; empty parts,
     * including season 0, are filtered out.
     */
    private fun updateCrumb(s: Series) {
        txtCrumb.text = listOf(
            getString(R.string.sec_series),
            CatalogRepository.categoryName(false, s.categoryId).orEmpty(),
            if (season > 0) getString(R.string.vod_season_n, season) else "",
        ).filter { it.isNotBlank() }.joinToString(" › ")
    }

    /**
     * The last episode and its series link are recorded before the player starts, so renderSeries
     * on return can pick this episode's season and resume point.
     */
    private fun playEpisode(s: Series, e: Episode, startMs: Long) {
        val url = CatalogRepository.episodeUrl(s.playlistId, e) ?: return
        val epKey = e.key(s.playlistId)
        Resume.setLastEpisode(s.key, epKey)
        CatalogRepository.rememberEpisodeSeries(epKey, s.key)
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("vod_url", url)
            .putExtra("vod_key", epKey)
            .putExtra("vod_title", s.name)
            .putExtra("vod_subtitle",
                getString(R.string.vod_episode_label, e.season, e.num, e.title))
            .putExtra("vod_poster", s.cover)
            .putExtra("vod_start", startMs)
            .putExtra("vod_series", s.key)
            .putExtra("vod_episode", e.id))
    }

    /**
     * The options sheet offers play-from-start and a watched toggle; its title and plot come from
     * the episode.
     */
    private fun episodeOptions(e: Episode) {
        val s = series ?: return
        val epKey = e.key(s.playlistId)
        val watched = Resume.isWatched(epKey)
        sheet.show(
            getString(R.string.vod_episode_label, e.season, e.num, e.title),
            e.plot,
            listOf(
                SideSheet.Item(getString(R.string.vod_play), icon = R.drawable.ic_play),
                SideSheet.Item(
                    getString(if (watched) R.string.vod_mark_unwatched else R.string.vod_mark_watched),
                    icon = R.drawable.ic_check),
            ),
        ) { idx ->
            when (idx) {
                0 -> playEpisode(s, e, 0L)
                1 -> {
                    Resume.markWatched(epKey, !watched)
                    // Marking an episode watched also drops its resume point, so its progress bar
                    // disappears.
                    if (!watched) Resume.clear(epKey)
                    episodeAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While the side sheet is open, keys get the default handling so the sheet can be
        // navigated.
        if (sheet.isShowing) return super.onKeyDown(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Episode options for the focused row.
            val focused = listEpisodes.focusedChild
            if (focused != null) {
                // The position is -1 for a row that is not bound to an item, and the key then
                // falls through to the movie check.
                val pos = listEpisodes.getChildAdapterPosition(focused)
                if (pos >= 0) { episodeOptions(episodeAdapter.items[pos]); return true }
            }
            // Movie mode: reload the details if they have not loaded yet.
            movie?.let { m -> if (info == null) { loadMovieInfo(m); return true } }
        }
        // The yellow remote key is a shortcut for the favorite button.
        if (keyCode == KeyEvent.KEYCODE_PROG_YELLOW) { btnFav.performClick(); return true }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Minutes are not zero-padded. For example, 5400 gives "1 h 30", 3660 gives "1 h 1", and 3599
     * gives "59 min".
     */
    private fun fmtDuration(secs: Int): String =
        if (secs >= 3600) "${secs / 3600} h ${(secs % 3600) / 60}" else "${secs / 60} min"

    /**
     * Example: 3725000 ms gives "1:02:05", and 65000 ms gives "1:05".
     */
    private fun fmtTime(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Rows for the selected season, bound with resume progress and watched marks read from Resume
     * at bind time.
     */
    private inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.VH>() {
        var playlistId = 0L
        var items: List<Episode> = emptyList()
            set(v) { field = v; @Suppress("NotifyDataSetChanged") notifyDataSetChanged() }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val num: TextView = v.findViewById(R.id.txtNum)
            val thumb: ImageView = v.findViewById(R.id.imgThumb)
            val title: TextView = v.findViewById(R.id.txtTitle)
            val sub: TextView = v.findViewById(R.id.txtSub)
            val prog: ProgressBar = v.findViewById(R.id.progResume)
            val watched: ImageView = v.findViewById(R.id.imgWatched)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val vh = VH(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_episode, parent, false))
            // The position is read at click time; a negative value means the row is no longer
            // bound, so the click is ignored.
            vh.itemView.setOnClickListener {
                val pos = vh.bindingAdapterPosition
                if (pos < 0) return@setOnClickListener
                val ep = items[pos]
                series?.let { s ->
                    val resume = Resume.get(ep.key(s.playlistId))
                    // A row click resumes from the stored point, unlike the sheet's play option,
                    // which starts at 0.
                    playEpisode(s, ep, resume?.positionMs ?: 0L)
                }
            }
            vh.itemView.setOnLongClickListener {
                val pos = vh.bindingAdapterPosition
                if (pos >= 0) episodeOptions(items[pos])
                // Returning true consumes the long press so it does not also trigger the click.
                true
            }
            Focus.attach(vh.itemView, 1.03f)
            return vh
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val e = items[position]
            val epKey = e.key(playlistId)
            h.num.text = e.num.toString()
            h.title.text = e.title
            val resume = Resume.get(epKey)
            h.sub.text = listOfNotNull(
                e.durationSecs?.takeIf { it > 0 }?.let { fmtDuration(it) },
                resume?.let { getString(R.string.vod_resume_at, fmtTime(it.positionMs)) },
            ).joinToString(" · ")
            h.prog.isVisible = resume != null
            resume?.let { h.prog.progress = it.percent }
            // isInvisible keeps the mark's space, so titles stay aligned whether or not an episode
            // is watched.
            h.watched.isInvisible = !Resume.isWatched(epKey)
            // Thumbnail only when logos are enabled and the episode has an icon.
            if (Settings.showLogos && e.icon != null) {
                h.thumb.isVisible = true
                h.thumb.load(e.icon) {
                    placeholder(R.drawable.ic_tv)
                    error(R.drawable.ic_tv)
                }
            } else {
                h.thumb.isVisible = false
            }
        }
    }
}
