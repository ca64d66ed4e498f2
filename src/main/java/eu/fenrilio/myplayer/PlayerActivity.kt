/*
 * Runs one playback screen in two modes, chosen in onCreate: live channels when no VOD URL extra
 * is present, or a single movie or episode when one is. onStart builds a Media3 ExoPlayer and
 * starts playback, then launches two coroutines. One checks the license and updates every ten
 * minutes; the other ticks each second for the clock, the sleep timer and VOD position saving.
 * onStop saves progress, cancels both coroutines, clears pending handler callbacks and releases
 * the player. Remote keys go through onKeyDown to zapping, the guide, the channel panel and option
 * sheets, or to onVodKey for seeking and episode steps. Playback errors reach onError, which
 * either rebuilds the player with PCM audio or retries before showing a message.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.Focus
import eu.fenrilio.myplayer.ui.SideSheet
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayerActivity : BaseActivity() {

    // Overlay de tema para el reproductor.
    override fun applyThemeOverlays() {
        // The base overlays go first, and force=true lets the player style override any attribute
        // they already set.
        super.applyThemeOverlays()
        theme.applyStyle(R.style.ThemeOverlay_MyPlayer_Player, true)
    }

    /**
     * Every lateinit view is bound in onCreate. When the bedtime check finishes the activity
     * before binding, onStart is not reached, so no unbound view is read.
     */
    private lateinit var playerView: PlayerView
    private lateinit var overlayTop: View
    private lateinit var overlayBottom: View
    private lateinit var panel: View
    private lateinit var panelList: RecyclerView
    private lateinit var txtPanelTitle: TextView
    private lateinit var txtPanelInfo: TextView
    private lateinit var numberBox: View
    private lateinit var txtNumber: TextView
    private lateinit var txtNumberName: TextView
    private lateinit var messageBox: View
    private lateinit var imgMessage: ImageView
    private lateinit var txtMessage: TextView
    private lateinit var txtMessageHint: TextView
    private lateinit var txtMessageCode: TextView

    private lateinit var txtChannel: TextView
    private lateinit var txtGroup: TextView
    private lateinit var imgFav: ImageView
    private lateinit var txtClock: TextView
    private lateinit var txtQuality: TextView
    private lateinit var txtTech: TextView
    private lateinit var txtNowLabel: TextView
    private lateinit var txtNow: TextView
    private lateinit var txtNowTime: TextView
    private lateinit var txtNext: TextView
    private lateinit var txtNextTime: TextView
    private lateinit var thenRow: View
    private lateinit var nextRow: View
    private lateinit var txtThen: TextView
    private lateinit var txtThenTime: TextView
    private lateinit var txtDesc: TextView
    private lateinit var txtKeysHint: TextView
    private lateinit var progNow: ProgressBar
    private lateinit var progBuffering: ProgressBar
    private lateinit var epgBox: View
    private lateinit var imgLogo: ImageView

    /**
     * Null between releasePlayer and the next createPlayer, so every use goes through ?. or an
     * early return.
     */
    private var player: ExoPlayer? = null
    /**
     * The channels that zapping, the panel and the number OSD move through; index always points
     * into it once playAt has wrapped it.
     */
    private var list: List<Channel> = emptyList()
    private var index = 0
    private var pcmForced = false   // tras un fallo de audio en esta sesión, salida PCM
    private var audioSource: Format? = null // formato de la pista de audio vigente
    /**
     * Group key used for zapList, markPlayed and the panel title; "__fav__", "__recent__" and
     * "__all__" are special keys next to the real group names.
     */
    private var group: String = "__all__"
    /**
     * Consecutive retries since the last STATE_READY or channel start, compared against
     * Settings.retries in onError.
     */
    private var retries = 0
    /**
     * Set once retries are used up; OK then restarts playback instead of toggling the OSD.
     */
    private var failed = false
    /**
     * Typed channel digits, at most four, committed by the commitNumber runnable after a pause.
     */
    private var numberBuffer = ""
    /**
     * One of "fit", "fill" or "zoom"; any other value is treated as "fit" by applyAspect and
     * aspectLabel.
     */
    private var aspect = "fit"
    private var showTech = false
    private var osdVisible = false

    // Modo VOD: misma pantalla, fuente y controles distintos.
    private var vod = false
    /**
     * A non-blank value switches the whole screen into VOD mode.
     */
    private var vodUrl = ""
    /**
     * Key for the Resume store; when it is blank, positions are neither saved nor marked watched.
     */
    private var vodKey = ""
    private var vodTitle = ""
    private var vodSub = ""
    private var vodPoster: String? = null
    /**
     * Milliseconds playVod seeks to. onStop and the PCM rebuild overwrite it so a restarted player
     * continues from the same point.
     */
    private var vodStart = 0L
    private var vodSeries: String? = null      // si la peli es un episodio de serie
    /**
     * Episode id that adjacentEpisode looks up in the ordered episode list; it stays 0 when no
     * episode extra was given.
     */
    private var vodEpisode = 0L
    /**
     * Set at STATE_ENDED so saveVodPosition does not write a position back after the resume entry
     * was cleared.
     */
    private var vodEnded = false

    /**
     * Main-looper handler for OSD hiding, number commit, buffering display, retries and the PCM
     * rebuild; onStop removes all of its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as fields so the same instance can be removed before it is posted again, which turns
     * each post into a restartable timer.
     */
    private val hideOverlay = Runnable { hideOsd() }
    private val commitNumber = Runnable { commitNumberEntry() }
    private val showBuffering = Runnable { progBuffering.visibility = View.VISIBLE }
    /**
     * Panel clicks go through playChannel, so the PIN check and the out-of-list fallback also
     * apply to the panel.
     */
    private val panelAdapter = ChannelAdapter(onClick = { playChannel(it) }, epgMode = true)
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var tickJob: Job? = null
    private var licenseJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // The repository is initialised before the bedtime check and before zapList reads channels
        // from it.
        ChannelRepository.init(this)
        if (Profiles.bedtimeReached()) {
            toast(R.string.bedtime_now, AppToast.Kind.WARN)
            finish()
            return
        }

        playerView = findViewById(R.id.playerView)
        overlayTop = findViewById(R.id.overlayTop)
        overlayBottom = findViewById(R.id.overlayBottom)
        panel = findViewById(R.id.panel)
        panelList = findViewById(R.id.panelList)
        txtPanelTitle = findViewById(R.id.txtPanelTitle)
        txtPanelInfo = findViewById(R.id.txtPanelInfo)
        numberBox = findViewById(R.id.numberBox)
        txtNumber = findViewById(R.id.txtNumber)
        txtNumberName = findViewById(R.id.txtNumberName)
        messageBox = findViewById(R.id.messageBox)
        imgMessage = findViewById(R.id.imgMessage)
        txtMessage = findViewById(R.id.txtMessage)
        txtMessageHint = findViewById(R.id.txtMessageHint)
        txtMessageCode = findViewById(R.id.txtMessageCode)
        txtChannel = findViewById(R.id.txtChannel)
        txtGroup = findViewById(R.id.txtGroup)
        imgFav = findViewById(R.id.imgFav)
        txtClock = findViewById(R.id.txtClock)
        txtQuality = findViewById(R.id.txtQuality)
        txtTech = findViewById(R.id.txtTech)
        txtNowLabel = findViewById(R.id.txtNowLabel)
        txtNow = findViewById(R.id.txtNow)
        txtNowTime = findViewById(R.id.txtNowTime)
        txtNext = findViewById(R.id.txtNext)
        txtNextTime = findViewById(R.id.txtNextTime)
        thenRow = findViewById(R.id.thenRow)
        nextRow = findViewById(R.id.nextRow)
        txtThen = findViewById(R.id.txtThen)
        txtThenTime = findViewById(R.id.txtThenTime)
        txtDesc = findViewById(R.id.txtDesc)
        txtKeysHint = findViewById(R.id.txtKeysHint)
        progNow = findViewById(R.id.progNow)
        progBuffering = findViewById(R.id.progBuffering)
        epgBox = findViewById(R.id.epgBox)
        imgLogo = findViewById(R.id.imgLogo)
        // Keeps the display awake for as long as the player view is on screen.
        playerView.keepScreenOn = true

        panelList.layoutManager = LinearLayoutManager(this)
        panelList.adapter = panelAdapter
        // The adapter flags and the hint visibility are read once here; changes made in Settings
        // during this screen are not picked up.
        panelAdapter.showLogos = Settings.showLogos
        panelAdapter.showNow = Settings.showNowInList
        txtKeysHint.visibility = if (Settings.showKeyHints) View.VISIBLE else View.GONE

        aspect = Settings.aspect
        applyAspect()

        val startKey = intent.getStringExtra(EXTRA_KEY)
        group = intent.getStringExtra(EXTRA_GROUP) ?: "__all__"
        // zapList may pick a wider list than the requested group, so the group name and the list
        // can disagree after this.
        list = zapList(group, startKey)
        // indexOfFirst gives -1 for a missing or null key, and coerceAtLeast turns that into 0.
        // For example, an unknown key starts at the first channel.
        index = list.indexOfFirst { it.key == startKey }.coerceAtLeast(0)

        // Modo VOD: una peli/episodio.
        vodUrl = intent.getStringExtra(EXTRA_VOD_URL) ?: ""
        vod = vodUrl.isNotBlank()
        if (vod) {
            // The resume store and the catalog are only needed in VOD mode, for saving positions
            // and finding episodes.
            Resume.init(this)
            CatalogRepository.init(this)
            vodKey = intent.getStringExtra(EXTRA_VOD_KEY) ?: ""
            vodTitle = intent.getStringExtra(EXTRA_VOD_TITLE) ?: ""
            vodSub = intent.getStringExtra(EXTRA_VOD_SUBTITLE) ?: ""
            vodPoster = intent.getStringExtra(EXTRA_VOD_POSTER)
            vodStart = intent.getLongExtra(EXTRA_VOD_START, 0L)
            vodSeries = intent.getStringExtra(EXTRA_VOD_SERIES)
            vodEpisode = intent.getLongExtra(EXTRA_VOD_EPISODE, 0L)
            txtKeysHint.text = getString(
                if (vodSeries != null) R.string.vod_keys_hint_series else R.string.vod_keys_hint
            )
            // Returns before the empty-list check, so a title plays even when there are no
            // channels.
            return
        }

        // A live screen with no channels has nothing to play and closes at once.
        if (list.isEmpty()) {
            finish()
            return
        }
    }

    /**
     * La lista de zapping según el alcance configurado. Si el canal no está en
     * ella, cae al mismo grupo, luego a todos los visibles y, al final, a todos
     * los canales.
     */
    private fun zapList(g: String, key: String?): List<Channel> {
        // With a null key every containsKey call is false, so the function falls through to
        // ChannelRepository.channels.
        fun List<Channel>.containsKey(): Boolean = key != null && any { it.key == key }
        // "all" and "favorites" widen or narrow the scope; any other value keeps the group the
        // screen was opened with.
        val scoped = when (Settings.zapScope) {
            "all" -> ChannelRepository.visibleChannels()
            "favorites" -> ChannelRepository.channelsFor("__fav__")
            else -> ChannelRepository.channelsFor(g)
        }
        if (scoped.containsKey()) return scoped
        val groupChannels = ChannelRepository.channelsFor(g)
        if (groupChannels.containsKey()) return groupChannels
        val all = ChannelRepository.visibleChannels()
        if (all.containsKey()) return all
        // Last resort: the full channel list is returned even if it also lacks the key, and
        // onCreate then starts at index 0.
        return ChannelRepository.channels
    }

    override fun onStart() {
        super.onStart()
        // PCM forzado si el audio ya falló en esta sesión.
        pcmForced = AudioOut.sessionPcm
        // The player must exist before playVod or playAt, which only load media when player is not
        // null.
        createPlayer()
        if (vod) playVod() else playAt(index)
        // Re-chequeo de licencia en segundo plano. Si la licencia expiró mientras
        // el usuario ve, llevarlo a la activación. Cualquier fallo se ignora (no expulsa).
        licenseJob = lifecycleScope.launch {
            while (true) {
                // The delay comes first, so the first check runs ten minutes after onStart, not at
                // once.
                delay(10 * 60_000L)
                // Aviso no destructivo si hay versión nueva.
                UpdateManager.silentCheck(this@PlayerActivity) { u ->
                    toast(getString(R.string.update_available_player, u.versionName), AppToast.Kind.INFO)
                }
                try {
                    val info = PortalApi(this@PlayerActivity)
                        .sync(DeviceId.mac(this@PlayerActivity))
                    // A negative answer opens activation, and CLEAR_TOP with SINGLE_TOP reuses an
                    // existing activation screen on the back stack; break ends the loop after
                    // finish().
                    if (!info.canPlay) {
                        startActivity(Intent(this@PlayerActivity, ActivationActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                        break
                    }
                } catch (_: Exception) { /* sin red: no expulsar ni molestar */ }
            }
        }
        // Reloj del OSD + comprobación del apagado programado + progreso de la peli.
        tickJob = lifecycleScope.launch {
            // n counts seconds since onStart. Saving runs every tenth tick and clock refresh plus
            // the sleep check every fifth, so at n = 10 both happen.
            var n = 0
            while (true) {
                delay(1_000)
                n++
                if (vod) {
                    // Progress is only redrawn while the OSD is shown; renderVodOverlay draws it
                    // again when the OSD opens.
                    if (osdVisible) renderVodProgress()
                    // Persistir la posición cada ~10 s.
                    if (n % 10 == 0) saveVodPosition()
                }
                if (n % 5 == 0) {
                    if (osdVisible) {
                        txtClock.text = timeFmt.format(Date())
                        if (showTech) renderTech()
                    }
                    // The sleep and bedtime checks run every five seconds, so the shutdown can
                    // come up to that long after the deadline.
                    checkSleep()
                }
            }
        }
    }

    private fun createPlayer() {
        // HTTP loading goes through OkHttp with the configured user agent, set on the media source
        // factory below.
        val http = OkHttpDataSource.Factory(Net.client(12_000L, 20_000L))
            .setUserAgent(Settings.userAgent())
        // The four values feed DefaultLoadControl in its order: minimum buffer, maximum buffer,
        // buffer to start playback, buffer to resume after a rebuffer.
        val b = Settings.bufferMs()
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(b[0], b[1], b[2], b[3])
            .build()
        // pcmForced must be set before this call; onStart and the PCM rebuild in onError both set
        // it before calling createPlayer.
        val renderers = AudioOut.renderersFactory(this, pcmForced)
            .setEnableDecoderFallback(Settings.decoderFallback)
        val p = ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(http))
            .setLoadControl(loadControl)
            .build()
        val params = p.trackSelectionParameters.buildUpon()
        if (Settings.audioLang.isNotBlank()) params.setPreferredAudioLanguage(Settings.audioLang)
        // "off" disables text tracks; any other value enables them and prefers that language code.
        if (Settings.subtitleLang == "off") params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        else params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setPreferredTextLanguage(Settings.subtitleLang)
        p.trackSelectionParameters = params.build()
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = onError(error)
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        // Esperar un instante: en cortes breves el indicador no llega a aparecer.
                        handler.removeCallbacks(showBuffering)
                        handler.postDelayed(showBuffering, BUFFERING_DELAY_MS)
                    }
                    Player.STATE_READY -> {
                        // Reaching READY resets the retry count, so a later error gets the full
                        // number of retries again.
                        retries = 0
                        failed = false
                        messageBox.visibility = View.GONE
                        hideBuffering()
                        // Ya hay duración: refrescar los controles de la película.
                        if (vod) renderOverlay()
                    }
                    Player.STATE_ENDED -> {
                        hideBuffering()
                        if (vod) onVodEnded()
                    }
                    else -> hideBuffering()
                }
            }
            // The quality badge redraws whenever the decoded video size changes, which also
            // happens after adaptive bitrate switches.
            override fun onVideoSizeChanged(videoSize: VideoSize) = renderQuality()
        })
        // Seguir la pista de audio vigente (sirve para localizar en el error y
        // para confirmar la conmutación en la salida real).
        p.addAnalyticsListener(object : AnalyticsListener {
            override fun onAudioInputFormatChanged(
                eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?
            ) { audioSource = format }
            override fun onAudioTrackInitialized(
                eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig
            ) { AudioOut.noteTrack(audioTrackConfig, audioSource) }
        })
        // EventLogger writes player events to the log when the playerLog setting is on.
        if (Settings.playerLog) p.addAnalyticsListener(EventLogger())
        // The view gets the player before the field is set; both are cleared again together in
        // releasePlayer.
        playerView.player = p
        player = p
    }

    private fun releasePlayer() {
        // Detaching the view before release stops it from holding a released player. The null
        // field then tells the PCM rebuild that nothing is left to restore.
        playerView.player = null
        player?.release()
        player = null
    }

    // --- Modo VOD (una peli/episodio) ---

    private fun playVod() {
        // Cleared so that position saving works again for the title or episode now starting.
        vodEnded = false
        messageBox.visibility = View.GONE
        player?.let { p ->
            p.setMediaItem(MediaItem.fromUri(vodUrl))
            p.prepare()
            // The seek is only done for a positive start, so a new title begins at the start of
            // the stream.
            if (vodStart > 0) p.seekTo(vodStart)
            p.playWhenReady = true
        }
        // The overlay is drawn before the duration is known; the READY handler draws it again once
        // it is.
        renderOverlay()
        showOsd()
    }

    private fun saveVodPosition() {
        val p = player ?: return
        if (!vod || vodKey.isBlank() || vodEnded) return
        // duration stays negative until the player knows it, so nothing is saved before that.
        val dur = p.duration
        // A zero position is not saved, which keeps an earlier resume point from being overwritten
        // at the very start.
        if (dur > 0 && p.currentPosition > 0) Resume.save(vodKey, p.currentPosition, dur)
    }

    private fun onVodEnded() {
        vodEnded = true
        if (vodKey.isNotBlank()) {
            // Marca "visto" y borra el resume: se reabre desde el principio.
            Resume.markWatched(vodKey)
            Resume.clear(vodKey)
        }
        // Reproducción automática del siguiente episodio si hay serie y la opción
        // está activa; si no, volver al listado.
        lifecycleScope.launch {
            // A next episode is only looked up for a series with autoNextEpisode on; otherwise, or
            // when there is none, the screen closes.
            val next = if (vodSeries != null && Settings.autoNextEpisode) adjacentEpisode(+1) else null
            if (next != null) {
                toast(getString(R.string.vod_next_starting, next.season, next.num), AppToast.Kind.INFO)
                startEpisode(next)
            } else {
                finish()
            }
        }
    }

    /** Episodio previo/siguiente dentro de la misma serie, en el orden de temporadas y episodios del catálogo. */
    private suspend fun adjacentEpisode(delta: Int): Episode? {
        val sKey = vodSeries ?: return null
        // Either lookup failing yields null, which callers treat as no adjacent episode.
        val s = CatalogRepository.seriesOf(sKey) ?: return null
        // Suspends while the series sheet is fetched off the main thread.
        val info = runCatching { CatalogRepository.fetchSeriesInfo(s) }.getOrNull() ?: return null
        // Episodes are flattened in the order of info.seasons; a season with no episode entry adds
        // nothing.
        val ordered = info.seasons.flatMap { info.episodes[it].orEmpty() }
        val i = ordered.indexOfFirst { it.id == vodEpisode }
        // If the current id is missing, i is -1. A delta of +1 then gives the first episode, and
        // -1 gives index -2, which is null.
        return ordered.getOrNull(i + delta)
    }

    /** Arranca un episodio concreto en el mismo reproductor, conservando el contexto de serie. */
    private fun startEpisode(e: Episode) {
        val sKey = vodSeries ?: return
        val s = CatalogRepository.seriesOf(sKey) ?: return
        val url = CatalogRepository.episodeUrl(s.playlistId, e) ?: return
        // The outgoing title's position is saved while vodKey still names it, before the fields
        // below are replaced.
        saveVodPosition()
        vodUrl = url
        vodKey = e.key(s.playlistId)
        vodEpisode = e.id
        vodSub = getString(R.string.vod_episode_label, e.season, e.num, e.title)
        // The new episode resumes from its own saved position, or from 0 when it has none.
        vodStart = Resume.get(vodKey)?.positionMs ?: 0L
        // The series is told which episode was opened last, and the episode key is linked back to
        // its series in the catalog.
        Resume.setLastEpisode(sKey, vodKey)
        CatalogRepository.rememberEpisodeSeries(vodKey, sKey)
        playVod()
    }

    private fun seekBy(deltaMs: Long) {
        val p = player ?: return
        val dur = p.duration
        // No seek is done while the duration is unknown.
        if (dur <= 0) return
        // The target is clamped to between 0 and one second before the end. For example, with
        // 600000 ms length, 595000 + 10000 becomes 599000.
        p.seekTo((p.currentPosition + deltaMs).coerceIn(0, dur - 1000))
        renderOverlay(); showOsd()
    }

    /** Salto proporcional (0..9 = 0..90 %) del teclado numérico en una película. */
    private fun seekPercent(pct: Int) {
        val p = player ?: return
        val dur = p.duration
        if (dur <= 0) return
        // For example, a 3600000 ms title at 50 seeks to 1800000 ms; digit 0 gives 0, the start.
        p.seekTo(dur * pct / 100)
        renderOverlay(); showOsd()
    }

    private fun fmtTime(ms: Long): String {
        // For example, 3725000 ms gives 3725 s, shown as "1:02:05", and 65000 ms gives "1:05".
        // Negative input shows as "0:00".
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
        else String.format("%d:%02d", s / 60, s % 60)
    }

    private fun renderVodProgress() {
        val p = player ?: return
        val dur = p.duration
        if (dur > 0) {
            // Position over duration as a percent, such as 1800000 / 3600000 giving 50, clamped to
            // 0..100.
            progNow.progress = (p.currentPosition * 100 / dur).toInt().coerceIn(0, 100)
            txtNowTime.text = "${fmtTime(p.currentPosition)} / ${fmtTime(dur)}"
        } else {
            progNow.progress = 0
            txtNowTime.text = fmtTime(p.currentPosition)
        }
        // The label follows playWhenReady, so it reads as playing even while the player is still
        // buffering.
        txtNowLabel.text = getString(if (p.playWhenReady) R.string.vod_playing else R.string.vod_paused)
    }

    private fun renderVodOverlay() {
        // The live OSD widgets are reused: title in the channel row, subtitle in the group row,
        // poster in the logo slot, and the guide rows hidden.
        txtChannel.text = vodTitle
        txtGroup.text = vodSub
        imgFav.visibility = View.GONE
        txtClock.text = timeFmt.format(Date())
        imgLogo.load(vodPoster) { placeholder(R.drawable.ic_tv); error(R.drawable.ic_tv) }
        renderQuality()
        epgBox.visibility = View.VISIBLE
        txtNow.text = vodTitle
        progNow.visibility = View.VISIBLE
        renderVodProgress()
        txtNext.text = ""; txtNextTime.text = ""
        thenRow.visibility = View.GONE
        nextRow.visibility = View.GONE
        txtDesc.visibility = View.GONE
        txtTech.visibility = if (showTech) View.VISIBLE else View.GONE
        if (showTech) renderTech()
    }

    override fun onStop() {
        super.onStop()
        saveVodPosition()   // persistir el progreso antes de cerrar el reproductor
        // onStart plays the title again from vodStart, so it resumes where it stopped; a zero
        // position keeps the earlier vodStart.
        if (vod) player?.currentPosition?.takeIf { it > 0 }?.let { vodStart = it }
        // Every timer stops here: both coroutines and all handler callbacks, including pending
        // retries and a pending PCM rebuild. onStart starts them again.
        licenseJob?.cancel()
        tickJob?.cancel()
        handler.removeCallbacksAndMessages(null)
        // The player is released last, after its position has been read above.
        releasePlayer()
    }

    private fun hideBuffering() {
        // A pending buffering indicator is cancelled as well, so it cannot appear after playback
        // recovered.
        handler.removeCallbacks(showBuffering)
        progBuffering.visibility = View.GONE
    }

    private fun playAt(i: Int) {
        if (list.isEmpty()) return
        // Wraps any index into range: with 5 channels, -1 becomes 4 and 5 becomes 0. zap relies on
        // this and passes unwrapped values.
        index = ((i % list.size) + list.size) % list.size
        val c = list[index]
        // A new channel starts with a fresh retry budget and a hidden error message.
        retries = 0
        failed = false
        messageBox.visibility = View.GONE
        // Sin formato aún: ocultar la calidad hasta conocerla.
        txtQuality.visibility = View.INVISIBLE
        player?.let { it.setMediaItem(MediaItem.fromUri(c.url)); it.prepare(); it.playWhenReady = true }
        // The play is recorded under the current group, which may be what "__recent__" lists.
        ChannelRepository.markPlayed(c.key, group)
        panelAdapter.currentKey = c.key
        // The guide starts at "now" for the new channel; renderOverlay below reads this offset.
        guideOffset = 0
        renderOverlay()
        showOsd()
    }

    /**
     * Salta al siguiente canal en la dirección dada, omitiendo los de categorías
     * con PIN para que un cambio brusco no deje ver contenido bloqueado.
     */
    private fun zap(delta: Int) {
        // With one channel or none there is nothing to zap to.
        if (list.size < 2) return
        var i = index
        // The walk is capped at list.size steps, so a list with every other group locked stops.
        // After that many steps the walk is back at the current channel, which is replayed if
        // unlocked.
        repeat(list.size) {
            i += delta
            // Sin zapping circular, parar en los extremos de la lista.
            if (!Settings.circularZap && (i < 0 || i >= list.size)) return
            val c = list[((i % list.size) + list.size) % list.size]
            // The unwrapped i is passed on, and playAt wraps it.
            if (!Settings.isGroupLocked(c.group)) { playAt(i); return }
        }
    }

    private fun playChannel(c: Channel) {
        // The panel closes first, so a PIN dialog or the new channel is shown over the video.
        closePanel()
        val go = {
            val i = list.indexOfFirst { it.key == c.key }
            if (i < 0) {
                // El canal elegido no está en la lista vigente (p. ej. al ver recientes).
                group = "__all__"
                list = zapList(group, c.key)
                playAt(list.indexOfFirst { it.key == c.key }.coerceAtLeast(0))
            } else playAt(i)
        }
        // Locked groups ask for the PIN first; go runs only after a correct PIN.
        if (Settings.isGroupLocked(c.group)) askPin(go) else go()
    }

    private fun askPin(onOk: () -> Unit) {
        // Without a saved key the dialog is not shown and onOk never runs, so the channel does not
        // start.
        val key = DeviceId.savedKey(this) ?: return
        PinDialogs.ask(this, PortalApi(this), DeviceId.mac(this), key, getString(R.string.locked_group_title)) {
            // groupsUnlocked is set before onOk runs, so isGroupLocked checks made during onOk see
            // the new value.
            Settings.groupsUnlocked = true; onOk()
        }
    }

    private fun onError(error: PlaybackException) {
        hideBuffering()
        // For example, the name "ERROR_CODE_AUDIO_TRACK_INIT_FAILED" becomes
        // "AUDIO_TRACK_INIT_FAILED", which is shown and logged.
        val code = error.errorCodeName.removePrefix("ERROR_CODE_")
        // Both init and write failures count as audio errors for logging and the final message,
        // but only init failures start the PCM fallback below.
        val audio = error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
        if (audio) AudioOut.noteFailure(code, audioSource)
        // Fallo al iniciar el audio: conmutar a PCM para la sesión, anotar el
        // fallo y recrear el reproductor en la misma posición.
        if (error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED
            && !AudioOut.pcmActive(pcmForced) && Settings.audioMode != "passthrough") {
            // The session flag is set too, so the next onStart keeps PCM output instead of failing
            // again.
            pcmForced = true
            AudioOut.sessionPcm = true
            AudioOut.noteFallback(code, audioSource)
            toast(R.string.audio_fallback_toast, AppToast.Kind.INFO)
            // The position is read now, before the delayed release can reset it.
            val pos = player?.currentPosition ?: 0
            handler.postDelayed({
                // Si el reproductor ya se liberó, no hay nada que reponer.
                if (player == null) return@postDelayed
                releasePlayer()
                createPlayer()
                // A title resumes at the saved position when it is positive; a live channel simply
                // starts again at the same index.
                if (vod) { if (pos > 0) vodStart = pos; playVod() } else playAt(index)
            }, 300)
            return
        }
        // Each retry waits longer: with three retries, 1.5 s, 3 s, then 4.5 s.
        val max = Settings.retries
        if (retries < max) {
            retries++
            showMessage(R.drawable.ic_warning, getString(R.string.player_retrying, retries, max), null)
            // The retry prepares the same media item again; if the player was released in the
            // meantime, nothing happens.
            handler.postDelayed({ player?.let { it.prepare(); it.playWhenReady = true } }, 1500L * retries)
        } else {
            failed = true
            // The range covers the IO error codes from IO_UNSPECIFIED up to
            // IO_NETWORK_CONNECTION_TIMEOUT, which mark network failures.
            val network = error.errorCode in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            // Audio is tested first, so an audio error gets the audio message even if it also
            // falls in the network range.
            when {
                // El mensaje refleja la causa del fallo.
                audio -> showMessage(R.drawable.ic_error, getString(R.string.player_audio_failed),
                    getString(R.string.player_audio_failed_hint), code)
                network -> showMessage(R.drawable.ic_error, getString(R.string.player_failed),
                    getString(if (vod) R.string.player_network_failed_hint_vod
                        else R.string.player_network_failed_hint), code)
                else -> showMessage(R.drawable.ic_error, getString(R.string.player_failed),
                    getString(if (vod) R.string.player_failed_hint_vod else R.string.player_failed_hint), code)
            }
        }
    }

    /** Muestra un mensaje sobre el vídeo; [hint] y [code] se ocultan si son nulos. */
    private fun showMessage(icon: Int, text: String, hint: String?, code: String? = null) {
        imgMessage.setImageResource(icon)
        txtMessage.text = text
        // A null hint hides its line, while an empty string leaves an empty visible line.
        txtMessageHint.text = hint.orEmpty()
        txtMessageHint.visibility = if (hint == null) View.GONE else View.VISIBLE
        txtMessageCode.text = code.orEmpty()
        txtMessageCode.visibility = if (code != null) View.VISIBLE else View.GONE
        // The pop animation only plays when the box becomes visible, so later retry messages
        // change the text without animating again.
        if (messageBox.visibility != View.VISIBLE) {
            messageBox.visibility = View.VISIBLE
            Focus.play(messageBox, R.anim.pop)
        }
    }

    // --- Overlay informativo ---

    private fun showOsd() {
        // The enter animation runs only on the hidden-to-shown change; later calls just restart
        // the hide timer.
        if (!osdVisible) {
            osdVisible = true
            overlayTop.visibility = View.VISIBLE
            overlayBottom.visibility = View.VISIBLE
            Focus.play(overlayTop, R.anim.osd_top_in)
            Focus.play(overlayBottom, R.anim.osd_in)
        }
        handler.removeCallbacks(hideOverlay)
        // A value of zero or less keeps the OSD up until a key or hideOsd closes it.
        val s = Settings.osdSeconds
        if (s > 0) handler.postDelayed(hideOverlay, s * 1000L)
    }

    private fun hideOsd() {
        // The hide timer is removed even when the OSD is already hidden, so a stale timer cannot
        // fire later.
        handler.removeCallbacks(hideOverlay)
        if (!osdVisible) return
        osdVisible = false
        // Guard con osdVisible: si el OSD se reabrió durante la animación, no
        // esconderlo al terminarla.
        Focus.play(overlayTop, R.anim.osd_top_out) { if (!osdVisible) overlayTop.visibility = View.GONE }
        Focus.play(overlayBottom, R.anim.osd_out) { if (!osdVisible) overlayBottom.visibility = View.GONE }
    }

    private fun renderOverlay() {
        if (vod) { renderVodOverlay(); return }
        // With no channel at the current index nothing is drawn.
        val c = list.getOrNull(index) ?: return
        txtChannel.text = "${c.number}  ${c.name}"
        txtGroup.text = c.group
        val fav = ChannelRepository.isFavorite(c.key)
        imgFav.visibility = if (fav) View.VISIBLE else View.GONE
        txtClock.text = timeFmt.format(Date())
        imgLogo.load(c.logo) { placeholder(R.drawable.ic_tv); error(R.drawable.ic_tv) }
        renderQuality()

        // Until the EPG is ready, the guide is empty and the guide box is hidden.
        guide = if (EpgRepository.ready) EpgRepository.upcoming(c) else emptyList()
        // If the refreshed guide is shorter than the offset, the selection goes back to the first
        // entry.
        if (guideOffset >= guide.size) guideOffset = 0
        // "Ahora" solo si el primer programa ya ha empezado.
        val current = guide.firstOrNull()?.takeIf { it.start <= System.currentTimeMillis() }
        val sel = guide.getOrNull(guideOffset)
        if (sel != null) {
            epgBox.visibility = View.VISIBLE
            nextRow.visibility = View.VISIBLE
            // The entry counts as live only at offset 0 when its start has passed. For example, a
            // first programme starting later shows "at HH:mm" and no progress bar.
            val isLive = guideOffset == 0 && current != null
            txtNowLabel.text = if (isLive) getString(R.string.epg_now)
                else getString(R.string.epg_at, timeFmt.format(Date(sel.start)))
            txtNow.text = sel.title
            txtNowTime.text = "${timeFmt.format(Date(sel.start))} – ${timeFmt.format(Date(sel.stop))}"
            progNow.visibility = if (isLive) View.VISIBLE else View.INVISIBLE
            // progressAt computes the fill for the current time; entries that are not live always
            // show 0.
            progNow.progress = if (isLive) sel.progressAt(System.currentTimeMillis()) else 0
            // La fila siguiente siempre muestra lo que viene después de lo seleccionado.
            val next = guide.getOrNull(guideOffset + 1)
            val then = guide.getOrNull(guideOffset + 2)
            txtNext.text = next?.title.orEmpty()
            txtNextTime.text = next?.let { timeFmt.format(Date(it.start)) }.orEmpty()
            // La tercera fila solo se muestra si hay programa.
            thenRow.visibility = if (then != null) View.VISIBLE else View.GONE
            txtThen.text = then?.title.orEmpty()
            txtThenTime.text = then?.let { timeFmt.format(Date(it.start)) }.orEmpty()
            txtDesc.text = sel.desc.orEmpty()
            txtDesc.visibility = if (sel.desc.isNullOrBlank()) View.GONE else View.VISIBLE
        } else {
            epgBox.visibility = View.GONE
            txtDesc.visibility = View.GONE
        }
        // The hint matches what the arrows do: the guide is scrolled, the guide can scroll, or the
        // plain key hint.
        txtKeysHint.text = getString(
            when {
                guideOffset > 0 -> R.string.guide_keys_hint   // guía desplazada
                guide.size > 1 -> R.string.player_keys_hint_guide
                else -> R.string.player_keys_hint
            }
        )
        txtTech.visibility = if (showTech) View.VISIBLE else View.GONE
        if (showTech) renderTech()
    }

    private fun renderQuality() {
        val f = player?.videoFormat
        if (f == null || f.height <= 0) { txtQuality.visibility = View.INVISIBLE; return }
        val res = when {
            // For example, height 2160 gives "4K", 1080 gives "1080p", 720 gives "720p" and 576
            // gives "576p".
            f.height >= 2000 -> "4K"
            f.height >= 1000 -> "1080p"
            f.height >= 700 -> "720p"
            else -> "${f.height}p"
        }
        // The frame rate is rounded and only shown when known, so 29.97 gives " · 30".
        val fps = if (f.frameRate > 0) " · ${Math.round(f.frameRate)}" else ""
        txtQuality.text = res + fps
        txtQuality.visibility = View.VISIBLE
    }

    private fun renderTech() {
        val p = player ?: return
        val v = p.videoFormat
        val a = p.audioFormat
        // MIME subtypes are joined, for example "video/avc" and "audio/mp4a-latm" give "avc +
        // mp4a-latm".
        val codec = listOfNotNull(v?.sampleMimeType?.substringAfter('/'),
            a?.sampleMimeType?.substringAfter('/')).joinToString(" + ")
        val bitrate = if ((v?.bitrate ?: -1) > 0) "${(v?.bitrate ?: 0) / 1000} kb/s" else "—"
        // Seconds of media buffered ahead of the playhead, kept at zero or above.
        val buf = ((p.bufferedPosition - p.currentPosition) / 1000).toInt().coerceAtLeast(0)
        // " · PCM" is added when AudioOut reports PCM output as active for this player.
        val out = if (AudioOut.pcmActive(pcmForced)) " · PCM" else ""
        txtTech.text = getString(R.string.tech_line, (codec.ifBlank { "—" }) + out, bitrate, buf)
    }

    // Desplazamiento de la guía seleccionada (0 = ahora, 1 = siguiente…).
    private var guide: List<Programme> = emptyList()
    private var guideOffset = 0

    /** Mueve la selección de la guía (+1 más adelante / −1 hacia "ahora"). */
    private fun guideStep(delta: Int): Boolean {
        // Returns false when the step leaves the guide. For example, with 3 entries at offset 2,
        // +1 fails and the right-arrow handler redraws the OSD instead.
        val t = guideOffset + delta
        if (t !in guide.indices) return false
        guideOffset = t
        renderOverlay(); showOsd()
        return true
    }

    // --- Panel de lista ---

    private fun openPanel() {
        // The OSD is hidden so it does not overlap the panel.
        hideOsd()
        txtPanelTitle.text = ChannelRepository.groupLabel(this, group)
        txtPanelInfo.text = getString(R.string.channels_count, list.size)
        // The adapter gets the current list and key so the playing channel is marked.
        panelAdapter.setItems(list)
        panelAdapter.currentKey = list.getOrNull(index)?.key
        panel.visibility = View.VISIBLE
        Focus.play(panel, R.anim.panel_in)
        panelList.scrollToPosition(index)
        // Focus is requested after layout, because the row's view holder only exists then; if that
        // row is not there, the first row gets focus.
        panelList.post {
            (panelList.findViewHolderForAdapterPosition(index)
                ?: panelList.findViewHolderForAdapterPosition(0))?.itemView?.requestFocus()
        }
    }

    private fun closePanel() {
        // Already hidden: nothing to animate. The panel disappears only at the end of the exit
        // animation.
        if (panel.visibility != View.VISIBLE) return
        Focus.play(panel, R.anim.panel_out) { panel.visibility = View.GONE }
    }

    private fun choosePanelGroup() {
        val keys = buildList {
            // Favourites, recent and all come first, then the visible real groups.
            add("__fav__"); add("__recent__"); add("__all__")
            addAll(ChannelRepository.visibleGroups())
        }
        sheet.show(
            getString(R.string.opt_channel_list), null,
            keys.map {
                SideSheet.Item(ChannelRepository.groupLabel(this, it), selected = it == group,
                    iconRes = if (it in Settings.lockedGroups) R.drawable.ic_lock else 0)
            }
        ) { i ->
            val g = keys[i]
            val show = {
                group = g
                list = ChannelRepository.channelsFor(g).ifEmpty { list }
                index = list.indexOfFirst { it.key == panelAdapter.currentKey }.coerceAtLeast(0)
                openPanel()
            }
            if (Settings.isGroupLocked(g)) askPin(show) else show()
        }
    }

    // --- Teclado ---

    private fun onDigit(d: Int) {
        // Digits after the fourth are ignored until the entry is committed.
        if (numberBuffer.length >= 4) return
        numberBuffer += d
        txtNumber.text = numberBuffer
        val n = numberBuffer.toIntOrNull()
        // The name preview updates with each digit, for example "1" then "12", and stays empty
        // when no channel has that number.
        txtNumberName.text = n?.let { ChannelRepository.byNumber(it)?.name }.orEmpty()
        if (numberBox.visibility != View.VISIBLE) {
            numberBox.visibility = View.VISIBLE
            Focus.play(numberBox, R.anim.pop)
        } else Focus.pop(txtNumber, 1.15f)
        handler.removeCallbacks(commitNumber)
        // Each digit restarts the commit delay, so the number is only committed after the user
        // stops typing.
        handler.postDelayed(commitNumber, Settings.numberDelayMs.toLong())
    }

    private fun commitNumberEntry() {
        val n = numberBuffer.toIntOrNull()
        // The buffer is cleared first, so any outcome below starts the next entry fresh.
        numberBuffer = ""
        numberBox.visibility = View.GONE
        if (n == null) return
        val c = ChannelRepository.byNumber(n)
        if (c == null) { toast(R.string.no_channels_in_group, AppToast.Kind.WARN); return }
        // El número es directo: puede llevar a un canal de categoría con PIN.
        playChannel(c)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While an option sheet is open, keys go to the default handling so the sheet keeps focus.
        if (sheet.isShowing) return super.onKeyDown(keyCode, event)
        if (vod) return onVodKey(keyCode, event)
        // With the panel open, only left, right and back are taken here; up and down stay with the
        // list.
        if (panel.visibility == View.VISIBLE) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK -> { closePanel(); return true }
                // Derecha: elegir categoría
                KeyEvent.KEYCODE_DPAD_RIGHT -> { choosePanelGroup(); return true }
            }
            return super.onKeyDown(keyCode, event)
        }
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { onDigit(keyCode - KeyEvent.KEYCODE_0); return true }
            // Up and channel up go forward in the list, down goes back.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_DPAD_UP -> { zap(+1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> { zap(-1); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Con el OSD visible, derecha avanza en la guía.
                if (osdVisible && guideStep(+1)) return true
                // Without another guide step, right redraws and shows the OSD.
                renderOverlay(); showOsd(); return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left first steps the guide back toward "now", and only opens the panel once the
                // guide is at offset 0.
                if (osdVisible && guideOffset > 0 && guideStep(-1)) return true
                openPanel(); return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // With the OSD hidden, back falls through to the default handling and leaves the
                // screen.
                if (osdVisible) { guideOffset = 0; hideOsd(); return true }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // After a final failure, OK plays the same channel again with a fresh retry
                // budget.
                if (failed) { playAt(index); return true }
                // OK en los últimos 30 s cancela el apagado programado.
                if (Settings.sleepAt != 0L && Settings.sleepAt - System.currentTimeMillis() <= 30_000L) {
                    Settings.clearSleep()
                    toast(R.string.sleep_cancelled, AppToast.Kind.SUCCESS)
                    return true
                }
                // Con la guía desplazada, OK vuelve a "ahora" sin cerrar el OSD.
                if (osdVisible && guideOffset > 0) { guideOffset = 0; renderOverlay(); showOsd(); return true }
                // Otherwise OK toggles the OSD.
                if (osdVisible) hideOsd() else { renderOverlay(); showOsd() }
                return true
            }
            // Info: mostrar el OSD.
            KeyEvent.KEYCODE_INFO -> { renderOverlay(); showOsd(); return true }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PROG_GREEN -> { showOptions(); return true }
            KeyEvent.KEYCODE_PROG_BLUE -> { openPanel(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY -> {
                // Flipping playWhenReady pauses or resumes; a live stream keeps buffering while
                // paused.
                player?.let { it.playWhenReady = !it.playWhenReady }; return true
            }
            KeyEvent.KEYCODE_PROG_YELLOW -> {
                val c = list.getOrNull(index) ?: return true
                // toggleFavorite returns true when the channel was added, which picks the toast
                // and its kind.
                val added = ChannelRepository.toggleFavorite(c.key)
                toast(if (added) R.string.favorite_added else R.string.favorite_removed,
                    if (added) AppToast.Kind.SUCCESS else AppToast.Kind.INFO)
                renderOverlay(); showOsd(); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Controles de película: 0-9 saltan por %, ±10 s (±1 min con repetición),
     *  ▲▼ episodio siguiente/anterior, OK/reproducir pausan, ≡ opciones. */
    private fun onVodKey(keyCode: Int, event: KeyEvent?): Boolean {
        // A repeat count above zero means the key is held, which makes the seek step larger.
        val repeat = (event?.repeatCount ?: 0) > 0
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                seekPercent((keyCode - KeyEvent.KEYCODE_0) * 10); return true
            }
            // The position is saved before finishing because onStop only runs later.
            KeyEvent.KEYCODE_BACK -> { saveVodPosition(); finish(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekBy(if (repeat) 60_000L else 10_000L); return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekBy(if (repeat) -60_000L else -10_000L); return true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT -> {
                // adjacentEpisode suspends while fetching, so the lookup runs in a coroutine and
                // the key returns at once.
                lifecycleScope.launch {
                    val ep = adjacentEpisode(+1)
                    if (ep != null) startEpisode(ep)
                    else if (vodSeries == null) { renderOverlay(); showOsd() }   // peli suelta: solo el OSD
                    else toast(R.string.vod_no_next, AppToast.Kind.INFO)
                }; return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                lifecycleScope.launch {
                    val ep = adjacentEpisode(-1)
                    // With no previous episode, or for a single movie, down just shows the OSD.
                    if (ep != null) startEpisode(ep) else { renderOverlay(); showOsd() }
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                // After a failed title, OK starts it again from vodStart.
                if (failed) { playVod(); return true }
                player?.let { it.playWhenReady = !it.playWhenReady }
                renderOverlay(); showOsd(); return true
            }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PROG_GREEN -> { showVodOptions(); return true }
            KeyEvent.KEYCODE_INFO -> { renderOverlay(); showOsd(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs as a coroutine because the next-episode entry is only enabled after adjacentEpisode
     * returns.
     */
    private fun showVodOptions() = lifecycleScope.launch {
        val items = buildList {
            add(SideSheet.Item(getString(R.string.opt_aspect), aspectLabel(aspect), iconRes = R.drawable.ic_aspect))
            add(SideSheet.Item(getString(R.string.opt_audio), iconRes = R.drawable.ic_audio))
            add(SideSheet.Item(getString(R.string.opt_subtitles), iconRes = R.drawable.ic_subtitles))
            add(SideSheet.Item(getString(R.string.vod_restart), iconRes = R.drawable.ic_refresh))
            add(SideSheet.Item(getString(R.string.opt_tech),
                getString(if (showTech) R.string.on else R.string.off), iconRes = R.drawable.ic_hd))
            if (vodSeries != null) {
                add(SideSheet.Item(getString(R.string.vod_next_episode), iconRes = R.drawable.ic_play,
                    enabled = adjacentEpisode(+1) != null))
            }
        }
        sheet.show(getString(R.string.player_options), vodTitle, items) { which ->
            when (which) {
                0 -> chooseAspect()
                1 -> showTrackSheet(C.TRACK_TYPE_AUDIO)
                2 -> showTrackSheet(C.TRACK_TYPE_TEXT)
                // Restart seeks to 0 on the same player without reloading the media.
                3 -> { player?.seekTo(0); renderOverlay(); showOsd() }
                4 -> { showTech = !showTech; renderOverlay(); showOsd() }
                5 -> lifecycleScope.launch { adjacentEpisode(+1)?.let { startEpisode(it) } }
            }
        }
    }

    // --- Opciones ---

    private fun showOptions() {
        // Without a current channel no options are shown.
        val c = list.getOrNull(index) ?: return
        val fav = ChannelRepository.isFavorite(c.key)
        val sleep = Settings.sleepMinutes
        val items = buildList {
            add(SideSheet.Item(getString(if (fav) R.string.opt_favorite_remove else R.string.opt_favorite_add),
                iconRes = if (fav) R.drawable.ic_star_outline else R.drawable.ic_star))
            add(SideSheet.Item(getString(R.string.opt_channel_list), iconRes = R.drawable.ic_list))
            add(SideSheet.Item(getString(R.string.opt_aspect),
                aspectLabel(aspect), iconRes = R.drawable.ic_aspect))
            add(SideSheet.Item(getString(R.string.opt_audio), iconRes = R.drawable.ic_audio))
            add(SideSheet.Item(getString(R.string.opt_subtitles), iconRes = R.drawable.ic_subtitles))
            add(SideSheet.Item(getString(R.string.opt_sleep),
                if (sleep > 0) getString(R.string.sleep_minutes, sleep) else getString(R.string.sleep_off),
                iconRes = R.drawable.ic_sleep))
            add(SideSheet.Item(getString(R.string.opt_reload), iconRes = R.drawable.ic_refresh))
            add(SideSheet.Item(getString(R.string.opt_tech),
                getString(if (showTech) R.string.on else R.string.off), iconRes = R.drawable.ic_hd))
            add(SideSheet.Item(getString(R.string.opt_settings), iconRes = R.drawable.ic_settings))
        }
        sheet.show(getString(R.string.player_options), c.name, items) { which ->
            when (which) {
                0 -> {
                    val added = ChannelRepository.toggleFavorite(c.key)
                    toast(if (added) R.string.favorite_added else R.string.favorite_removed,
                        if (added) AppToast.Kind.SUCCESS else AppToast.Kind.INFO)
                    renderOverlay(); showOsd()
                }
                1 -> openPanel()
                2 -> chooseAspect()
                3 -> showTrackSheet(C.TRACK_TYPE_AUDIO)
                4 -> showTrackSheet(C.TRACK_TYPE_TEXT)
                5 -> chooseSleep()
                // Reload goes through playAt, which resets retries and prepares the stream again.
                6 -> playAt(index)
                7 -> { showTech = !showTech; renderOverlay(); showOsd() }
                8 -> Profiles.requireAdult(this) {   // Ajustes protegidos con el PIN de perfil
                    startActivity(Intent(this, SettingsActivity::class.java).putExtra("section", "playback"))
                }
            }
        }
    }

    private fun chooseAspect() {
        val values = listOf("fit", "fill", "zoom")
        // The choice is kept for this screen only; nothing here writes it back to Settings.aspect.
        sheet.show(getString(R.string.opt_aspect), null,
            values.map { SideSheet.Item(aspectLabel(it), selected = it == aspect) }) { i ->
            aspect = values[i]; applyAspect(); toast(aspectLabel(aspect))
        }
    }

    private fun aspectLabel(a: String) = getString(when (a) {
        "fill" -> R.string.aspect_fill
        "zoom" -> R.string.aspect_zoom
        else -> R.string.aspect_fit
    })

    private fun applyAspect() {
        // The resize mode takes effect on the view at once, without reloading the stream.
        playerView.resizeMode = when (aspect) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    private fun chooseSleep() {
        // Sleep timer lengths in minutes; 0 turns the timer off.
        val values = listOf(0, 30, 60, 90, 120)
        val current = Settings.sleepMinutes
        sheet.show(getString(R.string.opt_sleep), null,
            values.map {
                SideSheet.Item(
                    if (it == 0) getString(R.string.sleep_off) else getString(R.string.sleep_minutes, it),
                    selected = it == current
                )
            }) { i ->
            Settings.setSleep(values[i])
            // Cleared so that a newly set timer warns again before it ends.
            sleepWarned = false
            toast(
                if (values[i] == 0) getString(R.string.sleep_cancelled) else getString(R.string.sleep_set, values[i]),
                AppToast.Kind.SUCCESS
            )
        }
    }

    /**
     * Makes sure only one "sleep soon" toast appears per timer.
     */
    private var sleepWarned = false

    private fun checkSleep() {
        // La hora de dormir del perfil corta la reproducción como un apagado programado.
        if (Profiles.bedtimeReached()) {
            toast(R.string.bedtime_now, AppToast.Kind.WARN)
            // Playback stops before finishing, so audio ends at once.
            player?.stop()
            finish()
            return
        }
        val at = Settings.sleepAt
        // A sleepAt of 0 means no timer is set.
        if (at == 0L) return
        val left = at - System.currentTimeMillis()
        // Once expired, the timer is cleared first, so the next screen does not fire it again.
        if (left <= 0L) {
            Settings.clearSleep()
            player?.stop()
            finish()
            return
        }
        // The warning window matches the 30 s in which OK cancels the timer in onKeyDown.
        if (left <= 30_000L && !sleepWarned) {
            sleepWarned = true
            toast(R.string.sleep_soon, AppToast.Kind.WARN)
        }
    }

    /** Selector de una pista de audio o subtítulos del medio. */
    private fun showTrackSheet(type: Int) {
        val p = player ?: return
        // Only supported groups of the requested type are listed, so tracks the device cannot
        // decode are left out.
        val groups = p.currentTracks.groups.filter { it.type == type && it.isSupported }
        // En subtítulos, la primera opción es "Sin subtítulos".
        val tracks = buildList<Pair<String, Pair<Tracks.Group, Int>?>> {
            if (type == C.TRACK_TYPE_TEXT) add(getString(R.string.subtitles_off) to null)
            groups.forEach { g ->
                for (i in 0 until g.length) {
                    val f = g.getTrackFormat(i)
                    // The language code becomes its display name in the default locale, with the
                    // first letter capitalised.
                    val lang = f.language?.let { Locale(it).displayLanguage.replaceFirstChar { ch -> ch.uppercase() } }
                    // distinct drops repeats, such as a label that equals the language name.
                    val detail = listOfNotNull(f.label, lang, f.codecs).filter { it.isNotBlank() }.distinct().joinToString(" · ")
                    // The fallback number counts the entries already in the list, including "off".
                    // For example, the first unnamed subtitle track is number 2.
                    val label = detail.ifBlank { getString(R.string.track_default, this.size + 1) }
                    add(label to (g to i))
                }
            }
        }
        // A subtitle list holding only the "off" entry counts as having no tracks.
        if (tracks.isEmpty() || (type == C.TRACK_TYPE_TEXT && tracks.size == 1)) {
            toast(R.string.no_tracks, AppToast.Kind.WARN)
            return
        }
        val disabled = p.trackSelectionParameters.disabledTrackTypes.contains(type)
        // The "off" entry is marked when text is disabled; otherwise the selected track is marked.
        // With no match the result is -1 and nothing is marked.
        val current = tracks.indexOfFirst { (_, sel) ->
            if (sel != null) { val (g, i) = sel; !disabled && g.isTrackSelected(i) } else disabled
        }
        sheet.show(getString(if (type == C.TRACK_TYPE_AUDIO) R.string.opt_audio else R.string.opt_subtitles),
            null, tracks.mapIndexed { i, (label, _) -> SideSheet.Item(label, selected = i == current) }) { which ->
            val sel = tracks[which].second
            val params = p.trackSelectionParameters.buildUpon()
            // Off disables the track type; a track choice enables it again and fixes the selection
            // to that one track in its group.
            if (sel == null) params.setTrackTypeDisabled(type, true)
            else params.setTrackTypeDisabled(type, false)
                .setOverrideForType(TrackSelectionOverride(sel.first.mediaTrackGroup, sel.second))
            p.trackSelectionParameters = params.build()
        }
    }

    /**
     * Intent extra keys that callers use to open this screen; a non-blank EXTRA_VOD_URL selects
     * VOD mode.
     */
    companion object {
        // ms antes de mostrar el indicador de búfer; evita parpadeo con red sana.
        private const val BUFFERING_DELAY_MS = 600L
        const val EXTRA_KEY = "key"
        const val EXTRA_GROUP = "group"
        // Peliculas / series (VOD sin canal)
        const val EXTRA_VOD_URL = "vod_url"
        const val EXTRA_VOD_KEY = "vod_key"
        const val EXTRA_VOD_TITLE = "vod_title"
        const val EXTRA_VOD_SUBTITLE = "vod_subtitle"
        const val EXTRA_VOD_POSTER = "vod_poster"
        const val EXTRA_VOD_START = "vod_start"
        const val EXTRA_VOD_SERIES = "vod_series"
        const val EXTRA_VOD_EPISODE = "vod_episode"
    }
}
