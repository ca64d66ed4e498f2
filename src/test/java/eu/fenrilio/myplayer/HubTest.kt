/*
 * Starts the home screen against a local provider and checks its rows, header, tiles and refresh.
 * synced writes a portal answer holding one Xtream playlist (id 7) into the "portal" preferences;
 * both the test and the hub read it through PortalApi.cached. fresh points the repository objects
 * and Resume at this test's context and binds them to the current profile. stop waits for any
 * catalogue load to finish, restores the notice and clock settings, and stops every provider,
 * including those added to extra. waitFor advances the main looper in 20 ms steps and gives up
 * after 500 rounds, about 20 s including the sleeps.
 */
package eu.fenrilio.myplayer

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ProviderStub

/** The home screen, started directly, on the provider stand-in's data (one Xtream playlist). */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val provider = ProviderStub(0).start()
    /**
     * Providers started inside a test are added here, so stop shuts them down too.
     */
    private val extra = ArrayList<ProviderStub>()

    @Before fun fresh() {
        // The repositories are objects: point them at this test's stores.
        Settings.init(ctx); ChannelRepository.init(ctx); CatalogRepository.init(ctx)
        ChannelRepository.bindProfile(ctx); CatalogRepository.bindProfile(ctx); Resume.bindProfile(ctx)
    }

    @After fun stop() {
        // A catalogue load left running would make the next test's load return at once.
        waitFor("catalogue idle") { !CatalogRepository.loading }
        Settings.notice = null; Settings.showClock = true
        provider.stop(); extra.forEach { it.stop() }
    }

    /** Caches a portal sync whose one playlist is an Xtream account on [p]. */
    private fun synced(p: ProviderStub = provider): List<Playlist> {
        val pl = JSONObject().put("id", 7).put("name", "Démo").put("type", "xtream")
            .put("host", p.url()).put("username", "demo").put("password", "demo1234")
        val j = JSONObject().put("device_key", "KEY12345").put("status", "active")
            .put("playlists", JSONArray().put(pl))
        // commit writes synchronously, so cached() sees the new answer immediately.
        ctx.getSharedPreferences("portal", Context.MODE_PRIVATE).edit().putString("last_info", j.toString()).commit()
        return PortalApi(ctx).cached()!!.playlists
    }

    private fun hub(): HubActivity = Robolectric.buildActivity(HubActivity::class.java).setup().get()

    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timeout: $what")
    }

    private fun shown(a: HubActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(a: HubActivity, id: Int) = a.findViewById<TextView>(id)?.text?.toString()

    /** Texts of [textId] in the cards of the list [listId]. */
    private fun cards(a: HubActivity, listId: Int, textId: Int): List<String> {
        val list = a.findViewById<RecyclerView>(listId)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }
    }

    /**
     * Position 0 must already have a bound view holder; otherwise the !! fails.
     */
    private fun clickCard(a: HubActivity, listId: Int) =
        a.findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(0)!!.itemView.performClick()

    @Test fun rowsShowContinueRecentsAndFavouritesAndPlayOne() {
        val pl = synced()
        runBlocking { ChannelRepository.load(pl, force = true) }
        val ch = ChannelRepository.channels
        ChannelRepository.markPlayed(ch[1].key)
        ChannelRepository.toggleFavorite(ch[0].key)
        // A saved resume position of 600 000 ms out of 5 880 000 ms gives the Continue row its one
        // film.
        Resume.save("m:7:2001", 600_000, 5_880_000)
        val a = hub()
        waitFor("continue row") { shown(a, R.id.rowContinue) && cards(a, R.id.listContinue, R.id.txtTitle).isNotEmpty() }

        assertEquals(listOf(ch[1].name), cards(a, R.id.listRecent, R.id.txtName))
        assertEquals(listOf(ch[0].name), cards(a, R.id.listChannels, R.id.txtName))
        assertEquals(listOf("Le Goût des Vacances (2021)"), cards(a, R.id.listContinue, R.id.txtTitle))
        assertFalse(shown(a, R.id.txtEmpty))

        clickCard(a, R.id.listRecent)
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(ch[1].key, play.getStringExtra(PlayerActivity.EXTRA_KEY))
        assertEquals(ch[1].group, play.getStringExtra(PlayerActivity.EXTRA_GROUP))
        clickCard(a, R.id.listChannels)
        // A card in the favourites row plays within the favourites group rather than the channel's
        // own group.
        assertEquals(ChannelRepository.GROUP_FAV, shadowOf(a).nextStartedActivity.getStringExtra(PlayerActivity.EXTRA_GROUP))
        clickCard(a, R.id.listContinue)
        val film = shadowOf(a).nextStartedActivity
        assertEquals(MovieActivity::class.java.name, film.component!!.className)
        assertEquals("m:7:2001", film.getStringExtra(MovieActivity.EXTRA_KEY))
    }

    @Test fun headerAndTilesOpenTheirScreens() {
        synced()
        Settings.notice = "Maintenance ce soir"
        Settings.showGreeting = true
        Settings.showClock = false
        val a = hub()
        // The expected greeting comes from the current hour, as the hub computes it.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        assertEquals(a.getString(HubActivity.greetingRes(hour)), text(a, R.id.txtGreeting))
        assertEquals("Maintenance ce soir", text(a, R.id.txtNotice))
        assertEquals(a.getString(R.string.hub_state_active), text(a, R.id.txtState))
        assertEquals(Profiles.current.name, text(a, R.id.txtProfile))
        assertFalse(shown(a, R.id.clockBox))

        a.findViewById<View>(R.id.tileMovies).performClick()
        assertEquals(ChannelsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("movies", Settings.lastSection)
        a.findViewById<View>(R.id.tileLive).performClick()
        assertEquals("live", Settings.lastSection)
        // The started activity from the live tile is consumed, so the next read returns the
        // profile screen.
        shadowOf(a).nextStartedActivity
        a.findViewById<View>(R.id.chipProfile).performClick()
        assertEquals(ProfilesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun refreshReloadsChannelsGuideAndCatalogue() {
        val pl = synced()
        val a = hub()
        fun asked(what: String, from: Int = 0) = provider.requests().drop(from).any { what in it }
        // The catalogue may come from its disk cache; the refresh must ask the provider again. The
        // hub's own first load must have ended for this provider (its signature published, the
        // loading flag down), or Refresh's load would find it running and return at once.
        val sig = CatalogRepository.signature(CatalogRepository.xtream(pl))
        // Refresh is clicked only after the hub's first load has asked for both live streams and
        // the XMLTV guide, published this provider's signature and lowered the loading flag.
        waitFor("first load") {
            asked("get_live_streams") && asked("/xmltv") && CatalogRepository.memSig == sig && !CatalogRepository.loading
        }
        val before = provider.requests().size
        a.findViewById<View>(R.id.tileRefresh).performClick()
        assertEquals(a.getString(R.string.hub_refreshing), text(a, R.id.txtToast))
        // The result toast gives the 8 reloaded channels. The later checks then require fresh
        // requests for live streams, the guide and VOD, each made after the recorded count.
        waitFor("result") { text(a, R.id.txtToast) == a.getString(R.string.channels_updated, 8) }
        assertTrue(asked("get_live_streams", before))
        assertTrue(asked("/xmltv", before))
        assertTrue(asked("get_vod_streams", before))
    }

    @Test fun emptyRowsHideAndCatchupTileNeedsArchiveChannels() {
        synced()
        val a = hub()
        waitFor("catch-up tile") { shown(a, R.id.tileCatchup) }
        assertFalse(shown(a, R.id.rowContinue))
        assertFalse(shown(a, R.id.rowRecent))
        assertFalse(shown(a, R.id.rowChannels))
        assertTrue(shown(a, R.id.txtEmpty))

        // The same provider without any archive: no catch-up tile.
        val data = File.createTempFile("provider", ".json")
        // The default data is copied with every archive_days set to 0, so no channel keeps an
        // archive.
        data.writeText(File(ProviderStub.DEFAULT_DATA).readText()
            .replace(Regex("\"archive_days\": *\\d+"), "\"archive_days\": 0"))
        val flat = ProviderStub(0, data.toPath()).start().also { extra += it }
        synced(flat)
        val b = hub()
        waitFor("channels without archive") {
            // The hub has to have loaded channels from the new provider, and still be running,
            // before the tile is checked.
            ChannelRepository.channels.any { it.url.startsWith(flat.url()) } && !b.isFinishing
        }
        // A final 50 ms of looper time lets the tile's visibility update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertFalse(shown(b, R.id.tileCatchup))
    }

    @Test fun greetingFollowsTheHour() {
        // The hour boundaries: 5 to 11 give morning, 12 to 17 afternoon, 18 to 22 evening, and 23
        // to 4 night.
        val byHour = (0..23).map { HubActivity.greetingRes(it) }
        assertEquals(R.string.greeting_night, byHour[4])
        assertEquals(R.string.greeting_morning, byHour[5])
        assertEquals(R.string.greeting_morning, byHour[11])
        assertEquals(R.string.greeting_afternoon, byHour[12])
        assertEquals(R.string.greeting_afternoon, byHour[17])
        assertEquals(R.string.greeting_evening, byHour[18])
        assertEquals(R.string.greeting_evening, byHour[22])
        assertEquals(R.string.greeting_night, byHour[23])
    }
}
