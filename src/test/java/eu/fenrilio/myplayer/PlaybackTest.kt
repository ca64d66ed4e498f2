/*
 * Plays the provider stub's live channels, films, series episodes and catch-up programmes through
 * PlayerActivity, MovieActivity and CatchupActivity under Robolectric. setUp loads the stub's
 * Xtream playlist into ChannelRepository and sets the zap, retry, auto-next and lock settings each
 * test starts from. player() builds a PlayerActivity and attaches a listener before resume, so
 * every URI handed to ExoPlayer is logged in started and every one that reaches playing is logged
 * in played. waitFor then steps the main looper until a condition holds. Tests assert on those
 * logs, on the current media URI and on the text the activities fill.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.media.MediaFormat
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.ProviderStub

/** Live TV, films and episodes, catch-up: PlayerActivity, MovieActivity and CatchupActivity on the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var stub: ProviderStub
    private lateinit var playlist: Playlist
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Robolectric has no codecs: the stand-in's media is 16-bit PCM, which media3 feeds through an
        // "audio/raw" decoder; this one hands its input on unchanged.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 16_000, 1)).build())
            .build())
        ShadowMediaCodec.addDecoder("test.raw.decoder", ShadowMediaCodec.CodecConfig(32_768, 32_768) { i, o -> o.put(i) })
        stub = ProviderStub(0).start()
        Settings.init(app); ChannelRepository.init(app); CatalogRepository.init(app); Resume.init(app)
        // Settings is shared across tests and some tests change these values, such as retries or
        // circularZap, so each one is reset here.
        Settings.zapScope = "group"; Settings.circularZap = true; Settings.lockedGroups = emptySet()
        Settings.retries = 4; Settings.autoNextEpisode = true; Settings.groupsUnlocked = false
        // An Xtream playlist pointing at the stub, with its username and password, so stream URIs
        // take the form /live/<user>/<pass>/<id>.ts.
        playlist = Playlist(1, "Démo", "xtream", null, stub.url(), stub.username(), stub.password(), null)
        runBlocking { ChannelRepository.load(listOf(playlist), force = true) }
    }

    @After
    fun tearDown() = stub.stop()

    /** Idles the main looper (and with it the fake clock that ExoPlayer's threads read) until [cond]. */
    private fun waitFor(what: String, seconds: Int = 15, cond: () -> Boolean) {
        // The deadline is real time: with the default 15 seconds the loop fails its assert once 15
        // 000 ms have passed.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            // Each pass advances 20 ms of looper time, then sleeps 2 ms of real time so
            // ExoPlayer's background threads can progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }

    /** Addresses that reached the playing state (the stand-in's clips last 5 s, so "playing" is caught as it happens). */
    private val played = mutableListOf<String>()
    /** Addresses handed to the player, in order; a pause to buffer mid-clip adds none. */
    private val started = mutableListOf<String>()
    private fun player(intent: Intent): PlayerActivity {
        // The listener goes on before resume() lets the main looper (and the clock) run.
        val c = Robolectric.buildActivity(PlayerActivity::class.java, intent).create().start()
        // The first item is logged here because no listener is attached yet to see it.
        started += c.get().uri()
        c.get().exo().addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) played += c.get().uri() }
            // Each later item the player moves to, such as the next episode, is logged with its
            // URI.
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) { started += c.get().uri() }
        })
        return c.postCreate(null).resume().visible().get()
    }
    /**
     * A suffix is matched because logged URIs begin with the stub's host and port.
     */
    private fun waitPlayed(tail: String) = waitFor("$tail playing") { played.any { it.endsWith(tail) } }
    private fun live(c: Channel) = player(Intent(app, PlayerActivity::class.java)
        .putExtra(PlayerActivity.EXTRA_KEY, c.key).putExtra(PlayerActivity.EXTRA_GROUP, c.group))
    private fun PlayerActivity.exo(): Player = findViewById<PlayerView>(R.id.playerView).player!!
    private fun PlayerActivity.uri() = exo().currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * Returns whether the activity handled the key; this is asserted when the provider never
     * answers.
     */
    private fun PlayerActivity.key(code: Int) = onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun channel(name: String) = ChannelRepository.channels.first { it.name == name }
    private fun loadCatalog() = runBlocking { CatalogRepository.load(listOf(playlist), force = true) }

    @Test
    fun channelPlaysFromStandInAndChannelUpZapsToNext() {
        // Canal Un streams as 101; the next channel in its group is Deux Rives TV, 102.
        val a = live(channel("Canal Un"))
        waitPlayed("/live/demo/demo1234/101.ts")
        a.key(KeyEvent.KEYCODE_CHANNEL_UP)
        // The channel label changes as soon as the key is handled, before the new stream plays.
        assertTrue(a.findViewById<TextView>(R.id.txtChannel).text.endsWith("Deux Rives TV"))
        waitPlayed("/live/demo/demo1234/102.ts")
    }

    @Test
    fun deadStreamRetriesThenShowsTheMessageWithItsCode() {
        Settings.retries = 2
        // With the stub stopped every connection fails, so with two retries the player shows 1/2,
        // then 2/2, then the final message with its error code.
        stub.stop()
        val a = live(channel("Canal Un"))
        val msg = a.findViewById<TextView>(R.id.txtMessage)
        val code = a.findViewById<TextView>(R.id.txtMessageCode)
        waitFor("first retry") { msg.text == "Reconnexion… (1/2)" }
        waitFor("second retry") { msg.text == "Reconnexion… (2/2)" }
        waitFor("final message") { msg.text == "Lecture impossible" }
        assertEquals("IO_NETWORK_CONNECTION_FAILED", code.text.toString())
        assertEquals(View.VISIBLE, code.visibility)
        assertEquals(a.getString(R.string.player_network_failed_hint), a.findViewById<TextView>(R.id.txtMessageHint).text)
    }

    @Test
    fun zapStaysInScopeAndWrapsOnlyWhenCircular() {
        // Group scope: Télé Horizon is the last "Généralistes" channel, CH+ wraps to Canal Un.
        live(channel("Télé Horizon")).run { key(KeyEvent.KEYCODE_CHANNEL_UP); assertTrue(uri().endsWith("/101.ts")) }
        Settings.circularZap = false
        live(channel("Télé Horizon")).run { key(KeyEvent.KEYCODE_CHANNEL_UP); assertTrue(uri().endsWith("/103.ts")) }
        // Without circular zapping, CH- on the first channel of the group stays on it.
        live(channel("Canal Un")).run { key(KeyEvent.KEYCODE_CHANNEL_DOWN); assertTrue(uri().endsWith("/101.ts")) }
        // Every channel: CH+ leaves the group, and skips a locked group.
        Settings.zapScope = "all"
        Settings.lockedGroups = setOf("Information")
        // With all channels in scope, CH+ from Télé Horizon lands on 106, past the channels of the
        // locked group.
        live(channel("Télé Horizon")).run { key(KeyEvent.KEYCODE_CHANNEL_UP); assertTrue(uri().endsWith("/106.ts")) }
    }

    @Test
    fun filmResumesAtItsSavedPosition() {
        loadCatalog()
        val key = "m:1:2001"
        // 45 s of a 98-minute film falls within the range Resume keeps.
        Resume.save(key, 45_000, 98 * 60_000L)
        val sheet = Robolectric.buildActivity(MovieActivity::class.java,
            Intent(app, MovieActivity::class.java).putExtra(MovieActivity.EXTRA_KEY, key)).setup().get()
        val credits = sheet.findViewById<TextView>(R.id.txtCredits)
        waitFor("get_vod_info") { credits.text.contains("Claire Dumas") }
        val resume = sheet.findViewById<Button>(R.id.btnResume)
        // 45 000 ms is shown as minutes and seconds, 0:45.
        assertEquals("Reprendre à 0:45", resume.text.toString())
        resume.performClick()
        val intent = shadowOf(sheet).nextStartedActivity
        // The saved position reaches the player as an extra, not read from Resume by the player
        // itself.
        assertEquals(45_000L, intent.getLongExtra(PlayerActivity.EXTRA_VOD_START, 0))
        // Read before the main looper runs: the 5-second clip then ends at once from 0:45.
        val c = Robolectric.buildActivity(PlayerActivity::class.java, intent).create().start()
        val a = c.get()
        assertTrue(a.uri().endsWith("/movie/demo/demo1234/2001.mp4"))
        assertEquals(45_000L, a.exo().currentPosition)
        // Left (home key) and opened again, it goes on where it stopped, not at the sheet's 0:45.
        a.exo().seekTo(3_000)
        // The position comes from the live player across stop and restart, not from the start
        // extra again.
        c.stop().restart()
        assertEquals(3_000L, a.exo().currentPosition)
    }

    @Test
    fun resumeKeepsOnlyPositionsBetween30SecondsAnd92Percent() {
        val hour = 3_600_000L
        // 29 s is under the 30-second floor, so nothing is kept.
        Resume.save("m:1:2002", 29_000, hour)
        assertNull(Resume.get("m:1:2002"))
        Resume.save("m:1:2002", hour / 2, hour)
        assertEquals(50, Resume.get("m:1:2002")!!.percent)
        // At exactly 92 % the position is dropped and the film counts as watched instead, so the
        // sheet offers "Revoir" and hides the resume button.
        Resume.save("m:1:2002", hour * 92 / 100, hour)
        assertNull(Resume.get("m:1:2002"))
        assertTrue(Resume.isWatched("m:1:2002"))
        loadCatalog()
        val sheet = Robolectric.buildActivity(MovieActivity::class.java,
            Intent(app, MovieActivity::class.java).putExtra(MovieActivity.EXTRA_KEY, "m:1:2002")).setup().get()
        assertEquals("Revoir", sheet.findViewById<Button>(R.id.btnPlay).text.toString())
        assertEquals(View.GONE, sheet.findViewById<Button>(R.id.btnResume).visibility)
    }

    @Test
    fun seriesSheetPlaysTheEpisodesInOrderAcrossSeasons() {
        loadCatalog()
        val sheet = Robolectric.buildActivity(MovieActivity::class.java,
            Intent(app, MovieActivity::class.java).putExtra(MovieActivity.EXTRA_KEY, "s:1:3001")).setup().get()
        val play = sheet.findViewById<Button>(R.id.btnPlay)
        // The play button is enabled only once the series info has arrived.
        waitFor("get_series_info") { play.isEnabled }
        assertEquals("Lire S1 É1", play.text.toString())
        assertEquals(2, sheet.findViewById<LinearLayout>(R.id.seasons).childCount)
        play.performClick()
        // Each 5-second episode ends and the next one starts; the last one of the series closes the player.
        val a = player(shadowOf(sheet).nextStartedActivity)
        waitFor("end of the series", 40) { a.isFinishing }
        // File names show the order: the three episodes of season 1, then the three of season 2.
        assertEquals(listOf("40101", "40102", "40103", "40201", "40202", "40203"),
            started.map { it.substringAfterLast('/').substringBefore('.') })
        // Every episode handed to the player also reached playing, so none was skipped over.
        assertTrue(started.all { it in played })
        assertTrue(Resume.isWatched("e:1:40103") && Resume.isWatched("e:1:40203"))
    }

    @Test
    fun nextEpisodeKeyPlaysTheNextOneWithoutWaitingOnTheProvider() {
        loadCatalog()
        Settings.autoNextEpisode = false
        // Started, not resumed: the 5-second episode does not run to its end before the keys.
        val c = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_VOD_URL, "${stub.url()}/series/demo/demo1234/40101.mp4")
            .putExtra(PlayerActivity.EXTRA_VOD_SERIES, "s:1:3001").putExtra(PlayerActivity.EXTRA_VOD_EPISODE, 40101L))
            .create().start()
        val a = c.get()
        // DPAD_UP plays the next episode.
        a.key(KeyEvent.KEYCODE_DPAD_UP)
        waitFor("next episode") { a.uri().endsWith("/40102.mp4") }
        // A provider that takes the connection and never answers: the key still returns at once.
        ServerSocket(0).use { silent ->
            CatalogRepository.playlistById[playlist.id] = playlist.copy(host = "http://127.0.0.1:${silent.localPort}")
            CatalogRepository.seriesInfoCache.clear(); File(app.cacheDir, "vodinfo/series_1_3001.json").delete()
            val start = System.currentTimeMillis()
            assertTrue(a.key(KeyEvent.KEYCODE_DPAD_UP))
            assertTrue(System.currentTimeMillis() - start < 2_000)
        }
        // playlistById is shared state, so the real playlist is put back for later tests.
        CatalogRepository.playlistById[playlist.id] = playlist
        c.stop().destroy()
    }

    @Test
    fun catchupProgrammePlaysItsTimeshiftUrl() {
        val c = channel("Canal Un")
        val act = Robolectric.buildActivity(CatchupActivity::class.java,
            Intent(app, CatchupActivity::class.java).putExtra(CatchupActivity.EXTRA_CHANNEL, c.key)).setup().get()
        // Only the channels with an archive are listed.
        assertEquals(4, act.findViewById<RecyclerView>(R.id.listChannels).adapter!!.itemCount)
        val progs = act.findViewById<RecyclerView>(R.id.listProgrammes)
        // Waits both for more than one row and for row 1 to be bound to a view holder, so it can
        // be clicked.
        waitFor("past programmes") { (progs.adapter?.itemCount ?: 0) > 1 && progs.findViewHolderForAdapterPosition(1) != null }
        progs.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(act).nextStartedActivity
        val url = intent.getStringExtra(PlayerActivity.EXTRA_VOD_URL)!!
        // The timeshift URL holds the user, the password, a number, a start stamp of the form
        // year-month-day:hour-minute, and stream 101 as .m3u8.
        assertTrue(url, Regex(".*/timeshift/demo/demo1234/\\d+/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.m3u8").matches(url))
        player(intent)
        waitPlayed(url.substringAfter(stub.url()))
    }

    @Test
    fun catchupChannelChosenWithTheRemoteKeepsTheFocus() {
        // Out of touch mode, requestFocus behaves as it does with a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val act = Robolectric.buildActivity(CatchupActivity::class.java).setup().get()
        val chans = act.findViewById<RecyclerView>(R.id.listChannels)
        val progs = act.findViewById<RecyclerView>(R.id.listProgrammes)
        waitFor("guide") { EpgRepository.ready }
        for (p in 1..2) {
            chans.findViewHolderForAdapterPosition(p)!!.itemView.requestFocus()
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)   // the layout pass after select()
            // Focusing a channel selects it and reloads the programmes; focus must stay on that
            // row through the layout pass.
            assertEquals(p, chans.focusedChild?.let { chans.getChildAdapterPosition(it) })
            val title = progs.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.txtTitle)
            // Row 1 of the programme list must hold the first programme of the focused channel.
            assertEquals(Catchup.programmes(Catchup.channelsWithArchive()[p]).first().title, title.text.toString())
        }
    }
}
