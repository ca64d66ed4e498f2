/*
 * Exercises the channels screen in Robolectric in a 1280×720 landscape configuration, with one
 * ProviderStub shared by the whole class. Before each test, seed() writes a cached portal answer
 * whose single playlist points at that provider, and it resets the Settings the screen reads.
 * Tests find group rows by label among the group list's laid-out children. They click between
 * main-looper advances and read the adapters' items to check what is listed. Settings,
 * ChannelRepository, CatalogRepository and Profiles are shared objects, so tests undo their
 * changes in finally blocks or clear them first.
 */
package eu.fenrilio.myplayer

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.PortalStub
import stubs.ProviderStub

/** The channels screen on the provider stand-in's data, with the playlist the portal last gave. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class ChannelsActivityTest {
    companion object {
        private lateinit var provider: ProviderStub
        @BeforeClass @JvmStatic fun up() { provider = ProviderStub(0).start() }
        @AfterClass @JvmStatic fun down() { provider.stop() }
    }

    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = ctx.getString(id)

    @Before fun seed() {
        // What PortalApi caches from a sync: the device answer with its playlists.
        val pl = JSONObject().put("id", 7).put("type", "xtream").put("name", "Démo")
            .put("host", provider.url()).put("username", "demo").put("password", "demo1234")
        // commit() writes synchronously, so the activity built right after reads this playlist, id
        // 7 of type xtream on the shared provider.
        ctx.getSharedPreferences("portal", 0).edit().putString("last_info", JSONObject()
            .put("device_key", "K").put("playlists", JSONArray().put(pl)).toString()).commit()
        Settings.init(ctx)
        // Every test starts in the live section with the GROUP_START_ALL start group, no hidden or
        // locked groups, and groupsUnlocked cleared.
        Settings.lastSection = "live"; Settings.startGroup = Settings.GROUP_START_ALL
        Settings.hiddenGroups = emptySet(); Settings.lockedGroups = emptySet(); Settings.groupsUnlocked = false
    }

    // Advancing the clock lets the choreographer run its layout frames.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    /**
     * Wall-clock deadline of 15 s. Each loop advances the looper 20 ms and sleeps 20 ms, so
     * background loading can finish and its UI updates run.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            idle(); Thread.sleep(20)
        }
    }

    /**
     * Either label proves the groups have loaded. Two labels are needed because the kid profile
     * sees only Jeunesse, while other tests see both.
     */
    private fun start(intent: Intent? = null): ChannelsActivity =
        Robolectric.buildActivity(ChannelsActivity::class.java, intent).setup().get().also { a ->
            waitFor("groups") { rowOrNull(a, "Sport") != null || rowOrNull(a, "Jeunesse") != null }
        }

    private fun list(a: ChannelsActivity, id: Int) = a.findViewById<RecyclerView>(id)
    /**
     * Reads the ChannelAdapter's items, so it covers rows that are not laid out, unlike labels and
     * rowOrNull.
     */
    private fun names(a: ChannelsActivity) = (list(a, R.id.listChannels).adapter as ChannelAdapter).items.map { it.name }
    private fun vod(a: ChannelsActivity) = (list(a, R.id.listVod).adapter as VodAdapter).currentList
    /**
     * Only the child views currently attached to the RecyclerView are read, so group rows beyond
     * the visible area are not counted.
     */
    private fun labels(a: ChannelsActivity) = list(a, R.id.listGroups).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.txtName).text.toString() }
    }
    /**
     * Matches on exact txtName text. Null when no attached row carries that label, for example a
     * hidden group or one not yet loaded.
     */
    private fun rowOrNull(a: ChannelsActivity, label: String): View? = list(a, R.id.listGroups).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.txtName).text == label }
    }
    private fun row(a: ChannelsActivity, label: String) = rowOrNull(a, label)!!
    private fun count(a: ChannelsActivity, label: String) = row(a, label).findViewById<TextView>(R.id.txtCount).text.toString()
    /**
     * Idling before the click lets the row be laid out, and idling after applies the updates the
     * click posts.
     */
    private fun open(a: ChannelsActivity, label: String) { idle(); row(a, label).performClick(); idle() }
    /**
     * Clicks the sheet option at that position; each call notes which option the index stands for.
     */
    private fun pickInSheet(a: ChannelsActivity, index: Int) {
        idle(); a.findViewById<RecyclerView>(R.id.sheetList).getChildAt(index).performClick(); idle()
    }

    /**
     * Information holds two channels. Clicking the first starts PlayerActivity with that channel's
     * key and the group name as extras.
     */
    @Test fun groupListsItsChannelsAndAClickPlaysIt() {
        val a = start()
        open(a, "Information")
        assertEquals(listOf("Info Continu", "Éco Matin"), names(a))
        assertEquals(ctx.getString(R.string.channels_count, 2), a.findViewById<TextView>(R.id.txtSectionInfo).text)
        list(a, R.id.listChannels).getChildAt(0).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals(ChannelRepository.channelsFor("Information")[0].key, i.getStringExtra("key"))
        assertEquals("Information", i.getStringExtra("group"))
    }

    @Test fun filmCategoryListsSortsAndOpensItsSheet() {
        val a = start()
        a.findViewById<View>(R.id.btnSecMovies).performClick()
        waitFor("categories") { rowOrNull(a, "Comédies") != null }
        Settings.vodSort = Settings.VOD_SORT_RATING
        // Starting from rating, one press must land on recent, which the assertion after the films
        // load confirms.
        a.findViewById<View>(R.id.btnSort).performClick()   // rating -> recent
        open(a, "Comédies")
        // Every entry must belong to category "11", so a list from another category, shown before
        // the new one arrives, is not taken for the result.
        waitFor("films") { vod(a).isNotEmpty() && vod(a).all { (it as VodEntry.M).movie.categoryId == "11" } }
        assertEquals(Settings.VOD_SORT_RECENT, Settings.vodSort)
        assertEquals(vod(a).sortedByDescending { it.sortTime }, vod(a))
        list(a, R.id.listVod).getChildAt(0).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MovieActivity::class.java.name, i.component?.className)
        assertEquals(vod(a)[0].key, i.getStringExtra(MovieActivity.EXTRA_KEY))
        // The section is kept for the next start.
        val b = Robolectric.buildActivity(ChannelsActivity::class.java).setup().get()
        assertTrue(b.findViewById<View>(R.id.btnSecMovies).isActivated)
    }

    /**
     * A locked group lists nothing and shows the preview message. OK then asks for the device PIN,
     * checked by a portal started for this step. Afterwards the group lists its channels, and
     * hiding Jeunesse from its long-press sheet removes its row.
     */
    @Test fun lockedGroupShowsItsLockUntilThePortalPinAndAHiddenGroupGoes() {
        Settings.lockedGroups = setOf("Sport")
        val a = start()
        assertEquals(View.VISIBLE, row(a, "Sport").findViewById<View>(R.id.imgLock).visibility)
        open(a, "Sport")
        assertTrue(names(a).isEmpty())
        assertEquals(s(R.string.group_locked_preview), a.findViewById<TextView>(R.id.txtEmpty).text.toString())
        // OK on the locked group asks the device PIN, checked by the portal.
        val portal = PortalStub(0, null).apply { start() }
        try {
            PortalApi.saveBaseUrl(ctx, portal.url())
            val api = PortalApi(ctx); val mac = DeviceId.mac(ctx)
            val key = runBlocking { api.register(mac) }.deviceKey
            // The PIN is set for this MAC and key, and the key is saved as the device's own.
            DeviceId.saveKey(ctx, key); runBlocking { api.setPin(mac, key, "1234") }
            open(a, "Sport")
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            d.findViewById<EditText>(R.id.editPin)!!.setText("1234")
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Unlocking finishes after the portal replies, so both the flag and the row's lock
            // icon are polled.
            waitFor("unlock") {
                Settings.groupsUnlocked && row(a, "Sport").findViewById<View>(R.id.imgLock).visibility == View.GONE
            }
        } finally { portal.stop() }
        assertEquals(listOf("Stade Direct", "Sport Plus HD"), names(a))
        assertEquals(View.GONE, row(a, "Sport").findViewById<View>(R.id.imgLock).visibility)

        row(a, "Jeunesse").performLongClick()
        pickInSheet(a, 0)                              // opt_hide_group
        assertEquals(setOf("Jeunesse"), Settings.hiddenGroups)
        assertNull(rowOrNull(a, "Jeunesse"))
        // The provider serves 8 channels and Jeunesse holds one, Mini Mômes, so with it hidden All
        // counts 8 − 1 = 7.
        assertEquals("7", count(a, s(R.string.group_all)))
    }

    /**
     * A kid profile allowed only Jeunesse and film category "12" sees All, Favorites and Recent
     * plus Jeunesse. It finds only Mini Mômes under All and only category 12 films. finally
     * removes the profile so later tests run on the main profile.
     */
    @Test fun kidProfileSeesOnlyItsGroupsAndCategories() {
        val kid = Profiles.add(ctx, "Léo")!!.copy(kid = true, allowedGroups = setOf("Jeunesse"), allowedMovieCats = setOf("12"))
        Profiles.update(kid); Profiles.select(ctx, kid.id)
        try {
            val a = start()
            assertEquals(listOf(s(R.string.group_all), s(R.string.group_favorites), s(R.string.group_recent), "Jeunesse"), labels(a))
            open(a, s(R.string.group_all))
            assertEquals(listOf("Mini Mômes"), names(a))
            a.findViewById<View>(R.id.btnSecMovies).performClick()
            waitFor("categories") { rowOrNull(a, "Drames et thrillers") != null }
            assertNull(rowOrNull(a, "Comédies"))
            waitFor("films") { vod(a).isNotEmpty() }
            assertTrue(vod(a).all { (it as VodEntry.M).movie.categoryId == "12" })
        } finally { Profiles.remove(ctx, kid.id) }
    }

    @Test fun favouritesRecentsAndAutoplay() {
        val a = start()
        open(a, s(R.string.group_all))
        val canal = ChannelRepository.channelsFor(ChannelRepository.GROUP_ALL).first { it.name == "Canal Un" }
        // Favourites persist across tests. Clearing Canal Un first makes sheet index 1 the add
        // option, as the next call assumes.
        if (ChannelRepository.isFavorite(canal.key)) ChannelRepository.toggleFavorite(canal.key)
        // The child index is taken from the adapter position, which matches while the list is
        // scrolled to its start.
        list(a, R.id.listChannels).getChildAt(names(a).indexOf("Canal Un")).performLongClick()
        pickInSheet(a, 1)                              // opt_favorite_add
        assertTrue(ChannelRepository.isFavorite(canal.key))
        assertEquals("1", count(a, s(R.string.group_favorites)))
        open(a, s(R.string.group_favorites))
        assertEquals(listOf("Canal Un"), names(a))
        list(a, R.id.listChannels).getChildAt(0).performLongClick()
        pickInSheet(a, 1)                              // opt_favorite_remove
        assertEquals(s(R.string.no_favorites), a.findViewById<TextView>(R.id.txtEmpty).text.toString())

        // Records Canal Un as the last channel played, so Recent lists it first and autoplay
        // resumes it.
        ChannelRepository.markPlayed(canal.key, "Généralistes")   // as the player does
        open(a, s(R.string.group_recent))
        assertEquals("Canal Un", names(a)[0])
        // autoplay resumes the last channel played
        val b = Robolectric.buildActivity(ChannelsActivity::class.java,
            Intent(ctx, ChannelsActivity::class.java).putExtra("autoplay", true)).setup().get()
        // Autoplay starts the player after loading. peek waits without consuming the intent, and
        // nextStartedActivity then takes it to read its key.
        waitFor("autoplay") { shadowOf(b).peekNextStartedActivity() != null }
        assertEquals(canal.key, shadowOf(b).nextStartedActivity.getStringExtra("key"))
    }

    /**
     * With an empty playlist list, the screen must show no_playlists. It must show it both after
     * setup and again after a full pause-stop-restart-start-resume cycle.
     */
    @Test fun noPlaylistKeepsItsMessageThroughResume() {
        // The portal's last sync holds no playlist: the channels go with it.
        ctx.getSharedPreferences("portal", 0).edit().putString("last_info", JSONObject()
            .put("device_key", "K").put("playlists", JSONArray()).toString()).commit()
        // Clears the channels that earlier tests loaded into the shared repository, matching the
        // cached answer's empty playlist list.
        ChannelRepository.init(ctx); runBlocking { ChannelRepository.load(emptyList()) }
        val c = Robolectric.buildActivity(ChannelsActivity::class.java).setup()
        for (step in 1..2) {
            idle()
            assertEquals(s(R.string.no_playlists), c.get().findViewById<TextView>(R.id.txtEmpty).text.toString())
            assertEquals(View.VISIBLE, c.get().findViewById<View>(R.id.emptyBox).visibility)
            c.pause().stop().restart().start().resume()     // back to the screen
        }
    }

    /**
     * Results carry the list generation they were started for. One a generation behind is dropped
     * and leaves the list as it was. The current generation replaces the list with category 11
     * films.
     */
    @Test fun staleVodResultIsDropped() {
        val a = start()
        a.findViewById<View>(R.id.btnSecMovies).performClick()
        waitFor("films") { vod(a).isNotEmpty() }
        val shown = vod(a)
        // Both calls pass category "11", false, "movies" and the "az" sort. Only the generation
        // differs.
        runBlocking { a.showVodCategoryResult(a.listGen - 1, "11", false, "movies", "az") }
        assertEquals(shown, vod(a))
        runBlocking { a.showVodCategoryResult(a.listGen, "11", false, "movies", "az") }
        assertFalse(shown == vod(a))
        assertTrue(vod(a).all { (it as VodEntry.M).movie.categoryId == "11" })
    }
}
