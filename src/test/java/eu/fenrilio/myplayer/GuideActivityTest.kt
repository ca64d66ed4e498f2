/*
 * Starts the guide screen directly from an intent and checks its grid, built from one Xtream
 * playlist and its XMLTV programmes served by a local provider. The provider runs once for the
 * whole class. Before each test, seed reinitialises Settings and ChannelRepository, clears the EPG
 * offset and the hidden and locked groups, and force-loads playlist 7. start waits until the
 * status text matches and then idles the main looper; key presses go through onKeyDown, with an
 * idle after each one. Expected times are derived from the wall clock as whole hours and half-hour
 * slots, because the provider schedules programmes on UTC hours.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.fenrilio.myplayer.ui.GuideRulerView
import eu.fenrilio.myplayer.ui.GuideStripView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
import stubs.ProviderStub

/** The guide grid, started directly, on the provider stand-in's channels and XMLTV guide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class GuideActivityTest {
    companion object {
        private lateinit var provider: ProviderStub
        @BeforeClass @JvmStatic fun up() { provider = ProviderStub(0).start() }
        @AfterClass @JvmStatic fun down() { provider.stop() }
        /**
         * One hour in milliseconds.
         */
        const val HOUR = 3_600_000L
        // Canal Un's shows, aired in turn one per UTC hour by the stand-in.
        val CANAL_UN = listOf("Le Journal", "Météo", "Le Grand Quiz", "Les Voisins", "Terres de France", "Cinéma du soir")
    }

    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = ctx.getString(id)

    @Before fun seed() {
        Settings.init(ctx); ChannelRepository.init(ctx); ChannelRepository.bindProfile(ctx)
        Settings.epgOffsetMinutes = 0; Settings.hiddenGroups = emptySet(); Settings.lockedGroups = emptySet()
        load(Playlist(7, "Démo", "xtream", null, provider.url(), "demo", "demo1234", null))
    }

    private fun load(p: Playlist) = runBlocking { ChannelRepository.load(listOf(p), force = true) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls for up to 15 s. Each round advances the main looper's clock by stepMs and then sleeps
     * 20 ms of real time, so background loads can also progress.
     */
    private fun waitFor(what: String, stepMs: Long = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); Thread.sleep(20)
        }
    }

    /**
     * An empty status is the default, meaning the guide loaded with no message to show.
     */
    private fun start(group: String = "Généralistes", status: String = ""): GuideActivity =
        Robolectric.buildActivity(GuideActivity::class.java,
            Intent(ctx, GuideActivity::class.java).putExtra("group", group)).setup().get().also { a ->
            waitFor("guide") { a.findViewById<TextView>(R.id.txtStatus).text.toString() == status }
            idle()
        }

    private fun rows(a: GuideActivity) = a.findViewById<RecyclerView>(R.id.listGuide)
    private fun row(a: GuideActivity, i: Int): View = rows(a).getChildAt(i)
    private fun strip(a: GuideActivity, i: Int) = row(a, i).findViewById<GuideStripView>(R.id.strip)
    private fun name(a: GuideActivity, i: Int) = row(a, i).findViewById<TextView>(R.id.txtName).text.toString()
    private fun press(a: GuideActivity, code: Int, times: Int = 1) =
        repeat(times) { a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)); idle() }
    /**
     * Rounds down to the half hour. For example, t = 4 000 000 loses its 400 000 remainder and
     * gives 3 600 000.
     */
    private fun slot(t: Long) = t - t % 1_800_000L

    @Test fun gridListsChannelsWithTheirCurrentProgrammeAndOkOnAirWatches() {
        val a = start()
        assertEquals(listOf("Canal Un", "Deux Rives TV", "Télé Horizon"), (0..2).map { name(a, it) })
        assertEquals(3, rows(a).childCount)
        val now = System.currentTimeMillis()
        val p = strip(a, 0).programmeAt(now)!!
        // Programmes rotate once per hour, so the hour count since the epoch modulo 6 picks the
        // title; for example, 14 hours gives index 2, "Le Grand Quiz".
        assertEquals(CANAL_UN[((now / HOUR) % 6).toInt()], p.title)
        assertEquals(now / HOUR * HOUR, p.start)
        (1..2).forEach { assertTrue(strip(a, it).programmeAt(now) != null) }
        // The ruler opens on the current half-hour slot.
        assertEquals(slot(now), a.findViewById<GuideRulerView>(R.id.ruler).windowStart)
        assertEquals(s(R.string.guide_today), a.findViewById<TextView>(R.id.txtDay).text.toString())

        row(a, 0).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals(ChannelRepository.channelsFor("Généralistes")[0].key, i.getStringExtra("key"))
        assertEquals("Généralistes", i.getStringExtra("group"))

        // The hub's Guide tile opens this screen (the hub loads the same playlist from the portal's answer).
        val pl = JSONObject().put("id", 7).put("type", "xtream").put("name", "Démo")
            .put("host", provider.url()).put("username", "demo").put("password", "demo1234")
        // The hub reads the playlist from this cached portal answer; commit writes it
        // synchronously before the hub is built.
        ctx.getSharedPreferences("portal", 0).edit().putString("last_info", JSONObject()
            .put("device_key", "K").put("playlists", JSONArray().put(pl)).toString()).commit()
        val hub = Robolectric.buildActivity(HubActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.tileGuide).performClick()
        assertEquals(GuideActivity::class.java.name, shadowOf(hub).nextStartedActivity.component?.className)
    }

    @Test fun reminderOnAnUpcomingProgrammeIsStoredAndFiresInTheSheet() {
        // An offset that brings Canal Un's next programme to 5–65 s from now, inside the reminder lead.
        val now = System.currentTimeMillis()
        // d is the time left until the next whole hour. For example, at 10:20:00, d = 2 400 000
        // ms, floorDiv gives 39 and the offset is -39 min. The 11:00 programme then starts at
        // 10:21, 60 s away. floorDiv keeps d below 5 s correct, since the quotient then becomes
        // -1.
        val d = (now / HOUR + 1) * HOUR - now
        Settings.epgOffsetMinutes = -Math.floorDiv(d - 5_000, 60_000L).toInt()
        val a = start()
        row(a, 0).requestFocus()
        // One step right moves the cursor from the current programme to the next one.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        val next = strip(a, 0).programmeAt(strip(a, 0).cursor)!!
        assertTrue(next.start > System.currentTimeMillis())
        row(a, 0).performClick()
        val key = ChannelRepository.channelsFor("Généralistes")[0].key
        assertEquals(listOf(next.title), Reminders.all().filter { it.channelKey == key && it.start == next.start }.map { it.title })
        assertEquals(setOf(next.start), strip(a, 0).reminders)
        assertEquals(s(R.string.guide_reminder_set), a.findViewById<TextView>(R.id.txtToast).text.toString())

        // BaseActivity's reminder tick shows it in the side sheet once due; its first item zaps.
        waitFor("reminder", stepMs = 1_000) { a.sheet.isShowing }
        assertEquals(s(R.string.reminder_title), a.findViewById<TextView>(R.id.sheetTitle).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.sheetSubtitle).text.startsWith(next.title + " · Canal Un"))
        idle(); a.findViewById<RecyclerView>(R.id.sheetList).getChildAt(0).performClick()
        assertEquals(key, shadowOf(a).nextStartedActivity.getStringExtra("key"))
    }

    @Test fun pastProgrammeReplaysOnACatchupChannelOnly() {
        val a = start()
        row(a, 0).requestFocus()
        press(a, KeyEvent.KEYCODE_DPAD_LEFT)
        val p = strip(a, 0).programmeAt(strip(a, 0).cursor)!!
        // One step left reaches the programme of the previous hour.
        assertEquals(System.currentTimeMillis() / HOUR * HOUR - HOUR, p.start)
        assertTrue(p.start in strip(a, 0).catchup)
        row(a, 0).performClick()
        // The stamp formats the programme start in the default time zone. The expected URL
        // combines it with the account and stream 101.
        val stamp = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(p.start))
        assertEquals("${provider.url()}/timeshift/demo/demo1234/60/$stamp/101.m3u8",
            shadowOf(a).nextStartedActivity.getStringExtra("vod_url"))
        // Télé Horizon keeps no archive: the same past programme just tunes the channel.
        row(a, 2).requestFocus(); idle()
        // The row is clicked with the same past cursor position as Canal Un's.
        row(a, 2).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(null, i.getStringExtra("vod_url"))
        assertEquals(ChannelRepository.channelsFor("Généralistes")[2].key, i.getStringExtra("key"))
    }

    @Test fun windowStaysWithinTheKeptGuide() {
        // Information: Info Continu keeps one day of catch-up, half-hour programmes.
        val a = start("Information")
        row(a, 0).requestFocus()
        // Sixty steps left go past the limit: both window and cursor stop at the current slot
        // minus 24 hours, the archive of Info Continu.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT, 60)
        val now = System.currentTimeMillis()
        assertEquals(slot(now) - 24 * HOUR, strip(a, 0).windowStart)
        assertEquals(slot(now) - 24 * HOUR, strip(a, 0).cursor)
        // Going right, the limit is 36 hours after the current slot. The cursor stops on its last
        // millisecond, and the window starts 34 hours out, showing the final 2 hours.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, 130)
        assertEquals(slot(now) + 34 * HOUR, strip(a, 0).windowStart)
        assertEquals(slot(now) + 36 * HOUR - 1, strip(a, 0).cursor)
        // Menu → "now" brings the window back.
        press(a, KeyEvent.KEYCODE_MENU); idle()
        // The first item in the menu sheet brings the window back to the current slot.
        a.findViewById<RecyclerView>(R.id.sheetList).getChildAt(0).performClick(); idle()
        assertEquals(slot(System.currentTimeMillis()), strip(a, 0).windowStart)
        // Without catch-up in the rows, two hours of history.
        val b = start("Jeunesse")
        row(b, 0).requestFocus()
        // With no catch-up channels, the window stops two hours back.
        press(b, KeyEvent.KEYCODE_DPAD_LEFT, 10)
        assertEquals(slot(System.currentTimeMillis()) - 2 * HOUR, strip(b, 0).windowStart)
    }

    @Test fun offsetShiftsTheProgrammes() {
        Settings.epgOffsetMinutes = 30
        val a = start()
        val now = System.currentTimeMillis()
        val p = strip(a, 0).programmeAt(now)!!
        // A +30 min offset moves each slot 30 minutes later. For example, at 10:10, now minus 30
        // min is 9:40, whose hour 9:00 plus 30 min gives a start of 9:30.
        assertEquals((now - HOUR / 2) / HOUR * HOUR + HOUR / 2, p.start)
        assertEquals(CANAL_UN[(((now - HOUR / 2) / HOUR) % 6).toInt()], p.title)
    }

    @Test fun noGuideAndEmptyStates() {
        // The plain M3U names no guide.
        load(Playlist(9, "M3U", "m3u", "${provider.url()}/get.php?username=demo&password=demo1234&type=m3u",
            null, null, null, null))
        // With no guide, start waits for the no-EPG status instead of an empty one.
        val a = start(ChannelRepository.GROUP_ALL, s(R.string.guide_no_epg))
        // Strips still render, using the short no-guide text, and a click still tunes the channel.
        assertTrue(strip(a, 0).programmes.isEmpty())
        assertEquals(s(R.string.guide_no_epg_short), strip(a, 0).emptyText)
        row(a, 0).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // Favourites only, with none.
        ChannelRepository.channels.filter { ChannelRepository.isFavorite(it.key) }.forEach { ChannelRepository.toggleFavorite(it.key) }
        a.findViewById<View>(R.id.btnGroup).performClick(); idle()
        // The first group in the sheet is chosen, and the empty-favourites text is expected to
        // become visible.
        a.findViewById<RecyclerView>(R.id.sheetList).getChildAt(0).performClick(); idle()
        assertEquals(s(R.string.guide_no_favorites), a.findViewById<TextView>(R.id.txtEmpty).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txtEmpty).visibility)
    }
}
