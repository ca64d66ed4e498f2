/*
 * Runs searches against channels, films, series and guide data fetched once from a local provider
 * stub, and checks the result rows, the history and what opening a result starts. DemoProvider
 * keeps the loaded repositories for the whole JVM, and SearchTest calls it before each test so the
 * singletons are bound to that test's application. Queries are typed into the field and the main
 * looper is advanced so the search can run; rows are then read by binding each adapter position.
 */
package eu.fenrilio.myplayer

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Loads channels, films, series and guide from the ProviderStub once per test JVM. */
object DemoProvider {
    /**
     * Started lazily on the first load and never stopped, so the same server backs every test in
     * the JVM.
     */
    private val stub by lazy { stubs.ProviderStub(0).start() }
    /**
     * Set only after all three loads succeed, so a failed assertion leaves it false and the next
     * test fetches again.
     */
    private var loaded = false

    fun load() {
        val app = RuntimeEnvironment.getApplication()
        // Runs before the loaded check: each Robolectric test has a new application, and the
        // repositories must be initialised against it even when their data is already in memory.
        Settings.init(app); ChannelRepository.init(app); CatalogRepository.init(app)
        if (loaded) return
        val p = listOf(Playlist(1, "Démo", "xtream", null, stub.url(), "demo", "demo1234", null))
        runBlocking {
            assertTrue(ChannelRepository.load(p, force = true))
            assertTrue(CatalogRepository.load(p, force = true))
            assertTrue(EpgRepository.ensureLoaded(app))
        }
        loaded = true
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun setUp() = DemoProvider.load()

    private fun open(): SearchActivity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()

    private fun type(a: SearchActivity, q: String) {
        a.findViewById<EditText>(R.id.editQuery).setText(q)
        // 300 ms of looper time lets any delayed search triggered by the text change run and
        // update the list.
        looper.idleFor(Duration.ofMillis(300))
    }

    /** Shown rows as "header" or "title|kind", in order. */
    private fun rows(a: SearchActivity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.listResults)
        val ad = list.adapter!!
        // Binds every position into a freshly created holder instead of reading laid-out views, so
        // rows beyond the visible area count too.
        return (0 until ad.itemCount).map { i ->
            val h = ad.createViewHolder(list, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }
            // Header rows give their header text; other rows give title and kind joined by "|",
            // with an empty kind when that view is hidden, as in "NEWS|".
            h.itemView.findViewById<TextView?>(R.id.txtHeader)?.text?.toString()
                ?: (h.itemView.findViewById<TextView>(R.id.txtTitle).text.toString() + "|" +
                    h.itemView.findViewById<TextView>(R.id.txtKind).let { if (it.visibility == View.VISIBLE) it.text else "" })
        }
    }

    private fun s(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test fun findsChannelFilmAndProgrammeFromLoadedData() {
        val a = open()
        type(a, "canal")
        assertEquals(listOf(s(R.string.search_sec_channels), "Canal Un|" + s(R.string.search_kind_channel)), rows(a).take(2))
        type(a, "vacances")
        assertTrue(rows(a).contains("Le Goût des Vacances (2021)|" + s(R.string.search_kind_movie)))
        // "Le Fil Info" airs every few slots on Info Continu: at least one now or upcoming.
        type(a, "fil info")
        val r = rows(a)
        assertTrue(r.toString(), r.contains(s(R.string.search_sec_programmes)) && r.contains("Le Fil Info|" + s(R.string.search_kind_programme)))
        assertTrue(a.findViewById<TextView>(R.id.txtStatus).text.isNotEmpty())
    }

    @Test fun openingChannelResultStartsPlayerWithKeyAndGroup() {
        val a = open()
        type(a, "Canal Un")
        val list = a.findViewById<RecyclerView>(R.id.listResults)
        looper.idle()
        // Position 0 holds the section header, so the channel is at 1; idle() first so its holder
        // exists.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val i = shadowOf(a).nextStartedActivity
        val ch = ChannelRepository.channels.first { it.name == "Canal Un" }
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(ch.key, i.getStringExtra("key"))
        assertEquals(ch.group, i.getStringExtra("group"))
        // The opened query goes to the head of the history.
        assertEquals("Canal Un", Settings.searchHistory.first())
    }

    @Test fun historyKeepsTenNewestWithoutCaseDuplicatesAndShowsOnEmptyQuery() {
        // Empties the shared history first, since Settings keeps it across tests.
        Settings.searchHistory.forEach { Settings.removeSearch(it) }
        (1..11).forEach { Settings.addSearch("q$it") }
        Settings.addSearch("  news ")
        Settings.addSearch("NEWS")
        // 13 additions, one a case-only duplicate of "news" that goes to the head in its newer
        // spelling, leave 12 distinct entries; the cap of 10 drops q1 and q2.
        assertEquals(listOf("NEWS") + (11 downTo 3).map { "q$it" }, Settings.searchHistory)
        val a = open()
        assertEquals(listOf(s(R.string.search_history), "NEWS|", "q11|"), rows(a).take(3))
        // A long press removes the entry.
        a.findViewById<RecyclerView>(R.id.listResults).findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        // Long-pressing NEWS at position 1 removes it, so q11 moves up into that place.
        assertEquals("q11|", rows(a)[1])
        assertEquals(View.GONE, a.findViewById<View>(R.id.txtEmpty).visibility)
    }

    @Test fun numberQueryPutsThatChannelFirstAndPunctuationFindsNothing() {
        val a = open()
        type(a, "4")
        val r = rows(a)
        assertEquals("Info Continu|" + s(R.string.search_kind_channel), r[1])
        // A one-character query skips programmes.
        assertTrue(s(R.string.search_sec_programmes) !in r)
        val res = SearchIndex.search("?!…—")
        // Punctuation alone yields an empty result with a time of 0 ms.
        assertTrue(res.isEmpty); assertEquals(0L, res.ms)
        type(a, " ?!… ")
        assertEquals(emptyList<String>(), rows(a))
        val empty = a.findViewById<TextView>(R.id.txtEmpty)
        assertEquals(View.VISIBLE, empty.visibility)
        // The empty message quotes the query trimmed of its surrounding spaces.
        assertEquals(a.getString(R.string.search_no_result, "?!…"), empty.text.toString())
    }
}
