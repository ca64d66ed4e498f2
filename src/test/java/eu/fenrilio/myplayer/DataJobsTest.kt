/*
 * Tests the data layer one job at a time against a local ProviderStub, and against a DohStub for
 * DNS. The jobs are M3U and Xtream loading, playlist testing, XMLTV guide loading and caching, the
 * film and series catalogue with its offline fallback, and DNS-over-HTTPS resolution. The internal
 * top-level helpers (app, io, the playlist builders, the request counter, resetData and
 * retriesCut) are shared by the test files. Repositories, Settings, Net and Profiles keep their
 * state across Robolectric tests, so resetData runs before and after each test. The provider
 * records each request line, and tests count those lines to prove cache hits.
 */
package eu.fenrilio.myplayer

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DohStub
import stubs.ProviderStub

/**
 * A getter, so every access returns the current test's application.
 */
internal val app: Context get() = RuntimeEnvironment.getApplication()
/**
 * Runs the suspend block to completion on the test thread and returns its value, so repository
 * calls read like plain calls.
 */
internal fun <T> io(block: suspend CoroutineScope.() -> T): T = runBlocking(block = block)
/**
 * Named "M3U <id>" and reading the provider's M3U URL unless url is given. The host, username and
 * password positions stay null.
 */
internal fun m3u(id: Long, s: ProviderStub, locked: Boolean = false, url: String = s.m3uUrl()) =
    Playlist(id, "M3U $id", "m3u", url, null, null, null, null, locked = locked)
/**
 * Points at the provider's host with its username and password; the password can be overridden per
 * call.
 */
internal fun xtream(id: Long, s: ProviderStub, password: String = s.password()) =
    Playlist(id, "Xtream $id", "xtream", null, s.url(), s.username(), password, null)
/**
 * Counts recorded request lines that contain path. For example, "/xmltv.php.gz" counts the gzip
 * guide downloads.
 */
internal fun ProviderStub.count(path: String) = requests().count { it.contains(path) }

/** The data singletons outlive a Robolectric test: every test starts from empty caches and default settings. */
internal fun resetData() {
    // Restores default settings, relocks adult content and resets Net. It then reselects the main
    // profile and removes every other one, relocks channels, and clears the channel, catalogue and
    // guide caches.
    Settings.reset(); Settings.adultUnlocked = false; Net.reset()
    Profiles.select(app, Profiles.MAIN_ID)
    Profiles.all().filter { it.id != Profiles.MAIN_ID }.forEach { Profiles.remove(app, it.id) }
    ChannelRepository.init(app); ChannelRepository.unlocked = false; ChannelRepository.clearCache()
    CatalogRepository.init(app); CatalogRepository.clearCache(); EpgRepository.clearCache(app)
}

/** One test per job of the data layer, through the first commit's code, against the provider and DoH stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    private val provider = ProviderStub(0).start()
    private val base get() = provider.url()

    @Before fun setUp() = resetData()
    /**
     * Resetting again after the test also leaves the shared objects clean for the next test class.
     */
    @After fun tearDown() { provider.stop(); resetData() }

    @Test fun m3uPlaylistGivesChannelsAndGuideUrl() {
        // load returns true on success. The report for playlist 1 then records its name, success,
        // 8 channels and no error.
        assertTrue(io { ChannelRepository.load(listOf(m3u(1, provider))) })
        val c = ChannelRepository.channels
        assertEquals(8, c.size)
        assertEquals(listOf("Généralistes", "Information", "Sport", "Jeunesse"), ChannelRepository.groups)
        assertEquals(Channel("Canal Un", "$base/live/demo/demo1234/101.ts", "Généralistes", "$base/img/c101.png",
            "canalun.fr", 1), c[0])
        assertEquals(listOf("$base/xmltv.php.gz?username=demo&password=demo1234"), ChannelRepository.epgUrls)
        assertEquals(PlaylistReport(1, "M3U 1", true, 8, null), ChannelRepository.reportFor(1))
    }

    @Test fun xtreamAccountGivesLiveChannelsWithCatchupDaysAndAccount() {
        val p = xtream(2, provider)
        val r = PlaylistLoader.loadOne(p)
        assertNull(r.error)
        assertEquals(8, r.channels.size)
        val canal = r.channels[0]
        assertEquals(listOf("Canal Un", "Généralistes", "$base/live/demo/demo1234/101.ts", "canalun.fr"),
            listOf(canal.name, canal.group, canal.url, canal.tvgId))
        // Catch-up days per channel, in list order; the first channel, Canal Un, keeps 7 days of
        // archive.
        assertEquals(listOf(7, 3, 0, 1, 0, 2, 0, 0), r.channels.map { it.archiveDays })
        assertEquals(listOf("$base/xmltv.php?username=demo&password=demo1234"), r.epgUrls)
        val acc = PlaylistLoader.xtreamAccount(p)!!
        assertEquals(listOf("Active", "0", "2"), listOf(acc.status, "${acc.activeConnections}", "${acc.maxConnections}"))
        // expiresAt is in seconds, so it is compared with now in seconds plus 170 × 86 400.
        assertTrue(acc.expiresAt > System.currentTimeMillis() / 1000 + 170 * 86_400L)
    }

    @Test fun playlistTesterChecksM3uAndXtreamSources() {
        val m = io { PlaylistTester.test(PlaylistDraft("m3u", "A", url = provider.m3uUrl())) }
        assertEquals(true to "HTTP 200", m.ok to m.message)
        // The M3U source is checked with a HEAD request on get.php rather than a full download.
        assertTrue(provider.requests().last().startsWith("HEAD /get.php"))
        // A host with a trailing slash must still be accepted.
        val x = io { PlaylistTester.test(PlaylistDraft("xtream", "B", host = "$base/", username = "demo", password = "demo1234")) }
        assertEquals(true to "HTTP 200", x.ok to x.message)
        val bad = io { PlaylistTester.test(PlaylistDraft("xtream", "C", host = base, username = "demo", password = "x")) }
        assertEquals(false to "Identifiants refusés par le serveur", bad.ok to bad.message)
    }

    @Test fun guideLoadsGzipAndPlainXmltvWithOffsetAndCatchupHistory() {
        // Loading both playlists registers both guide URLs: the gzip one from the M3U and the
        // plain one from the Xtream account.
        io { ChannelRepository.load(listOf(m3u(1, provider), xtream(2, provider))) }
        assertTrue(io { EpgRepository.ensureLoaded(app) })
        val now = System.currentTimeMillis()
        val chans = ChannelRepository.channels
        val canal = chans.first { it.archiveDays == 7 }
        val nn = EpgRepository.nowNext(canal)
        // The current programme covers now, and next and then each start where the previous one
        // stops.
        assertTrue(nn.now!!.start <= now && now < nn.now!!.stop)
        assertEquals(nn.now!!.stop, nn.next!!.start)
        assertEquals(nn.next!!.stop, nn.then!!.start)
        assertEquals(3, EpgRepository.upcoming(canal, max = 3).size)
        // No guide data matches Sport Plus HD, so both slots are null.
        assertEquals(NowNext(null, null), EpgRepository.nowNext(chans.first { it.name == "Sport Plus HD" }))
        // Éco Matin has no tvg-id: its programmes are found by display name
        assertTrue(EpgRepository.upcomingAll(chans).any { it.first.name == "Éco Matin" })
        // catch-up channels keep their archive window, the others about 2 h of history
        val weekAgo = now - 5 * 86_400_000L
        // Five days back lies inside Canal Un's 7-day archive, so that hour has programmes. Télé
        // Horizon keeps only recent history, so a window ending 3 h ago is empty.
        assertTrue(EpgRepository.programmes(canal, weekAgo, weekAgo + 3_600_000L).isNotEmpty())
        val horizon = chans.first { it.name == "Télé Horizon" }
        assertTrue(EpgRepository.programmes(horizon, weekAgo, now - 3 * 3_600_000L).isEmpty())
        Settings.epgOffsetMinutes = 30
        // With a 30-minute offset, the programme found at now + 30 min is the same one shifted, so
        // its start is the old start plus 1 800 000 ms.
        assertEquals(nn.now!!.start + 1_800_000L, EpgRepository.nowNext(canal, now + 1_800_000L).now!!.start)
        // fresh for 6 h: no new download; a new URL list reads the gzip file back from the disk cache
        assertTrue(io { EpgRepository.ensureLoaded(app) })
        val plain = ChannelRepository.epgUrls[1]
        // The plain URL now comes first and the gzip one second. The two sets passed are
        // {"canalun.fr"} and an empty one.
        assertTrue(io { EpgRepository.load(app, listOf(plain, ChannelRepository.epgUrls[0]), setOf("canalun.fr"), emptySet()) })
        // Across the three loads, each guide URL was downloaded exactly once.
        assertEquals(1 to 1, provider.count("/xmltv.php.gz") to provider.count("GET /xmltv.php?"))
    }

    @Test fun catalogueLoadsFilmsSeriesSheetsViewsAndKeepsCacheWhenProviderFails() {
        val p = xtream(5, provider).copy(host = "$base/")   // a trailing slash stays out of the URLs
        assertTrue(io { CatalogRepository.load(listOf(p)) })
        // The provider's catalogue holds 6 films and 3 series.
        assertEquals(6 to 3, CatalogRepository.movies.size to CatalogRepository.series.size)
        assertEquals(listOf("Comédies", "Drames et thrillers"), CatalogRepository.movieCategories.map { it.name })
        assertEquals(listOf("21", "22"), CatalogRepository.seriesCategories.map { it.id })
        // Drops the " (year)" suffix, so "Le Phare (2019)" compares as "Le Phare".
        val names = { l: List<VodEntry> -> l.map { it.name.substringBefore(" (") } }
        assertEquals(listOf("Dernier Train pour Lisbonne", "Le Goût des Vacances", "Le Phare", "Le Rallye des Grands-Pères",
            "Mariage à l'Italienne"), names(CatalogRepository.movies(CatalogRepository.CAT_ALL, "az")))
        assertEquals("Le Phare", names(CatalogRepository.movies(CatalogRepository.CAT_ALL, "rating"))[1])
        assertEquals(listOf("Dernier Train pour Lisbonne", "Le Goût des Vacances", "Le Phare"),
            names(CatalogRepository.movies(CatalogRepository.CAT_RECENT, "az")).take(3))
        // Category 11 holds 3 films; the recent sort keeps all of them.
        assertEquals(3, CatalogRepository.movies("11", "recent").size)
        assertEquals("Lulu la Loutre", names(CatalogRepository.seriesList("22", "az")).single())
        val film = CatalogRepository.movies.first { it.id == 2004L }
        // Returns true when the film becomes a favourite, after which the favourites list holds
        // only that film.
        assertTrue(CatalogRepository.toggleFavorite(film.key))
        assertEquals(listOf(VodEntry.M(film)), CatalogRepository.movies(CatalogRepository.CAT_FAV, "az"))
        // A saved position of 60 000 out of 6 000 000 puts the first film in the continue list.
        Resume.save(CatalogRepository.movies[0].key, 60_000, 6_000_000)
        assertEquals(CatalogRepository.movies[0].key, CatalogRepository.movies(CatalogRepository.CAT_CONTINUE, "").single().key)
        // Search matches part of a word and ignores case, so "Phar" finds the film and "brocé"
        // finds Brocéliande.
        assertEquals(listOf("Le Phare (2019)", "Les Enquêtes de Brocéliande"), CatalogRepository.search("Phar").map { it.name } +
            CatalogRepository.search("brocé").map { it.name })
        // film sheet and series sheets, episodes keyed by season or as an array of seasons
        val info = io { CatalogRepository.vodInfo(film) }!!
        assertEquals(listOf("Drame", "$base/img/b2004.png", "01:49:00"), listOf(info.genre, info.backdrop, info.duration))
        // "01:49:00" is 109 minutes, so 109 × 60 = 6 540 seconds.
        assertEquals(109 * 60, info.durationSecs)
        for (id in listOf(3001L, 3002L)) {
            val s = CatalogRepository.series.first { it.id == id }
            val si = io { CatalogRepository.seriesInfo(s) }!!
            assertEquals(listOf(1, 2), si.seasons)
            assertEquals(listOf(1, 2, 3), si.episodes[2]!!.map { it.num })
            assertTrue(si.episodes[1]!!.all { it.season == 1 && it.durationSecs > 0 && it.icon != null })
        }
        val s = CatalogRepository.series.first { it.id == 3001L }
        // The episode key carries the playlist id: 5 with stream id 40101 gives "e:5:40101".
        val ep = io { CatalogRepository.fetchSeriesInfo(s) }!!.episodes[1]!![0]
        assertEquals("e:5:40101", ep.key(5))
        assertEquals("La Fontaine de Barenton", ep.title)  // "<series> - S01E01 - <title>" cleaned
        // stream URLs, served by the provider
        val urls = listOf(CatalogRepository.movieUrl(film)!!, CatalogRepository.episodeUrl(5, ep)!!)
        assertEquals(listOf("$base/movie/demo/demo1234/2004.mp4", "$base/series/demo/demo1234/40101.mp4"), urls)
        // A HEAD request on each stream URL must return 200, proving the provider serves them.
        urls.forEach { assertEquals(200, PlaylistLoader.open(it, "HEAD").use { r -> r.code }) }
        // provider down: the retries give up (each wait cut short by the network wake-up), the disk cache stays
        provider.stop()
        // force makes the load skip the cache. It still returns true because the earlier catalogue
        // is kept, and it records the failure with the playlist's name and an offline time.
        val ok = retriesCut { io { CatalogRepository.load(listOf(p), force = true) } }
        assertTrue(ok)
        assertEquals(6 to 3, CatalogRepository.movies.size to CatalogRepository.series.size)
        assertEquals("« Xtream 5 » : Serveur injoignable", CatalogRepository.failure)
        assertTrue(CatalogRepository.offlineSince > 0)
    }

    @Test fun dohResolvesThroughTheChosenProviderWithCache() {
        val doh = DohStub(0).start().addRecord("provider.test", "127.0.0.1")
        try {
            // Net.reset() applies the new DNS mode and server URL to the network layer.
            Settings.dnsMode = Net.DNS_CUSTOM; Settings.dnsCustomUrl = doh.url(); Net.reset()
            // Swapping the loopback address for provider.test makes the loader resolve the host
            // through DoH.
            val p = m3u(1, provider, url = provider.m3uUrl().replace("127.0.0.1", "provider.test"))
            assertEquals(8, PlaylistLoader.loadOne(p).channels.size)
            // The lookup ignores case: "PROVIDER.test" finds the record made for provider.test.
            val r = Net.lastResolution("PROVIDER.test")!!
            assertEquals(listOf("127.0.0.1") to "DoH 127.0.0.1", r.addresses to r.source)
            assertEquals("127.0.0.1", DohDns.lookup("provider.test").single().hostAddress)
            // The direct lookup was answered from cache, so only the loader's A query reached the
            // DoH server.
            assertEquals(listOf("provider.test A"), doh.queries())
            DohDns.clearCache()
            DohDns.lookup("provider.test")
            assertEquals(listOf("127.0.0.1"), DohDns.probe("provider.test"))
            // After clearCache, both the lookup and the probe query the server again, giving 1 + 2
            // = 3 queries.
            assertEquals(3, doh.queries().size)
        } finally { doh.stop() }
    }
}

/** Runs [block] on this thread while another keeps waking CatalogRepository's retry waits. */
internal fun <T> retriesCut(block: () -> T): T {
    val done = java.util.concurrent.atomic.AtomicBoolean()
    // trySend returns at once, whether or not a retry is waiting, so the waker never blocks. It
    // wakes any pending wait every 20 ms until done is set.
    val waker = Thread { while (!done.get()) { CatalogRepository.wake.trySend(Unit); Thread.sleep(20) } }.apply { start() }
    // finally stops the waker even if block throws, and gives it at most 2 s to end.
    try { return block() } finally { done.set(true); waker.join(2_000) }
}
