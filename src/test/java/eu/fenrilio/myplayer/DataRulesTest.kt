/*
 * Checks the rules under playlist and catalogue loading: error messages, the disk cache and its
 * lifetime, keeping a failed playlist's channels, locked playlists, per-profile favourites and
 * recents, group and search filters, and adult and kid filtering. The provider server serves
 * normal playlist data, and a second loopback server answers with a web page, a redirect or a
 * refused HEAD. Every test drives the shared repository objects directly, then checks their state
 * or the request counts the provider recorded. resetData runs before and after each test, so state
 * kept in those objects does not carry into the next test.
 */
package eu.fenrilio.myplayer

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DohStub
import stubs.ProviderStub

/** The rules and error paths under the data jobs: messages, caches, fallback, locks, profiles, filters. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val provider = ProviderStub(0).start()
    // what a misconfigured or hijacked source answers: a web page, a redirect elsewhere, a refused HEAD
    private val web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            // Each path feeds one message assertion: /html returns 200 with a page body, /away and
            // /same return 302, /nohead returns 405 to HEAD but 200 to GET, and every other path
            // returns 404.
            val code = when (path) { "/html" -> 200; "/away", "/same" -> 302; "/nohead" -> if (ex.requestMethod == "HEAD") 405 else 200; else -> 404 }
            if (path == "/away") ex.responseHeaders.set("Location", "http://localhost:${address.port}/html")
            // This redirect leads to the provider's real M3U URL, and the test expects that load
            // to succeed with no error.
            if (path == "/same") ex.responseHeaders.set("Location", provider.m3uUrl())
            val body = "<!DOCTYPE html><html><body>Portail</body></html>".toByteArray()
            // A length of -1 tells HttpServer to send no body, which suits HEAD replies and
            // redirects; the body is written only when a length was announced.
            val empty = ex.requestMethod == "HEAD" || code == 302
            ex.sendResponseHeaders(code, if (empty) -1 else body.size.toLong())
            if (!empty) ex.responseBody.write(body)
            // Closing the exchange ends the response; without it the client would wait for more
            // data.
            ex.close()
        }
        start()
    }
    private val webUrl = "http://127.0.0.1:${web.address.port}"

    @Before fun setUp() = resetData()
    /**
     * Both servers are stopped on every run, so each test starts with fresh ports.
     */
    @After fun tearDown() { provider.stop(); web.stop(0); resetData() }

    @Test fun failuresGiveFrenchMessages() {
        val doh = DohStub(0).start().addRecord("absent.test")
        try {
            // DNS is switched to the custom mode aimed at the DoH server before Net.reset, so
            // absent.test is resolved through that server.
            Settings.dnsMode = Net.DNS_CUSTOM; Settings.dnsCustomUrl = doh.url(); Net.reset()
            fun err(url: String) = PlaylistLoader.loadOne(m3u(1, provider, url = url)).error
            // Replacing the password segment of the provider URL makes the provider refuse the
            // request with HTTP 401.
            assertEquals("Le serveur a répondu HTTP 401", err(provider.m3uUrl().replace("demo1234", "x")))
            // An Xtream account whose password is "x" yields the generic unexpected-response
            // message rather than a status code.
            assertEquals("Réponse inattendue du serveur", PlaylistLoader.loadOne(xtream(2, provider, "x")).error)
            assertEquals("Le serveur renvoie une page web au lieu des données (HTTP 200)", err("$webUrl/html"))
            assertEquals("Le serveur a répondu HTTP 404", err("$webUrl/missing"))
            assertEquals("Nom de serveur introuvable (DNS)", err("http://absent.test/get.php"))
            assertEquals("Adresse détournée : le serveur renvoie vers localhost (blocage DNS du fournisseur d’accès)",
                err("$webUrl/away"))
            assertNull(err("$webUrl/same"))   // a redirect on the same host is followed
            // PlaylistTester is pointed at /nohead, which refuses HEAD, so a passing result shows
            // it falls back to GET.
            val t = io { PlaylistTester.test(PlaylistDraft("m3u", "A", url = "$webUrl/nohead")) }
            assertEquals(true to "HTTP 200", t.ok to t.message)   // HEAD refused, GET accepted
        } finally { doh.stop() }
    }

    @Test fun channelCacheIsReadFromDiskUntilItsTtl() {
        val list = listOf(m3u(1, provider))
        fun at(unlocked: Boolean, allowStale: Boolean = false) {
            ChannelRepository.unlocked = unlocked; io { ChannelRepository.load(list, allowStale = allowStale) }
        }
        // The sequence is locked, unlocked, then locked again.
        at(false); at(true); at(false)   // each lock level downloads once, then its disk cache serves
        // Two downloads in all: one for each lock level. The third call was served from the locked
        // level's disk cache.
        assertEquals(2, provider.count("/get.php"))
        assertTrue(ChannelRepository.cacheAvailable(app, list))
        // filesDir is private, so reflection reads it to find channels.json.
        val dir = ChannelRepository::class.java.getDeclaredField("filesDir").apply { isAccessible = true }.get(ChannelRepository)
        val f = File(dir as File, "channels.json")
        // Moving the cache's "at" stamp 13 hours back pushes it past the cache lifetime without
        // touching the channel data.
        f.writeText(JSONObject(f.readText()).put("at", System.currentTimeMillis() - 13 * 3_600_000L).toString())
        at(true); at(false, allowStale = true)
        // Neither load downloads: the unlocked call still finds a usable cache, and the locked
        // call accepts the expired one through allowStale. So the count stays at 2 and the
        // repository reports stale data.
        assertEquals(2, provider.count("/get.php"))
        assertTrue(ChannelRepository.isStale())
        at(true); at(false)
        // Without allowStale the expired cache is fetched again, which raises the count to 3 and
        // clears the stale flag.
        assertEquals(3, provider.count("/get.php"))
        assertFalse(ChannelRepository.isStale())
    }

    @Test fun failedPlaylistKeepsItsChannelsAndLockedOnesStayHiddenUntilUnlocked() {
        val other = ProviderStub(0).start()
        val list = listOf(m3u(1, provider), m3u(2, other, locked = true))
        // While locked, playlist 2 is skipped: only playlist 1's 8 channels load, and only it gets
        // a report.
        assertTrue(io { ChannelRepository.load(list) })
        assertEquals(8, ChannelRepository.channels.size)
        assertEquals(listOf(1L), ChannelRepository.reports.map { it.playlistId })
        ChannelRepository.unlocked = true
        io { ChannelRepository.load(list) }
        // Once unlocked, both playlists load, and numbering continues across them from 1 to 16.
        assertEquals((1..16).toList(), ChannelRepository.channels.map { it.number })
        other.stop()
        io { ChannelRepository.load(list, force = true) }
        assertEquals(16, ChannelRepository.channels.size)
        // With the second server stopped, its report holds the failure message and kept = true,
        // and its previous 8 channels stay in the list.
        assertEquals(PlaylistReport(2, "M3U 2", false, 8, "Serveur injoignable", kept = true), ChannelRepository.reportFor(2))
        assertTrue(ChannelRepository.partial)
        val asked = provider.count("/get.php")
        // retryFailed returns false because the stopped server still fails, and the unchanged
        // count on the working provider shows it was not asked again.
        assertFalse(io { ChannelRepository.retryFailed(list) })   // only the failed one is asked again
        assertEquals(asked, provider.count("/get.php"))
    }

    @Test fun favouritesAndRecentsBelongToTheProfile() {
        io { ChannelRepository.load(listOf(m3u(1, provider))); CatalogRepository.load(listOf(xtream(2, provider))) }
        val (a, b) = ChannelRepository.channels
        val film = CatalogRepository.movies[0]
        ChannelRepository.toggleFavorite(a.key); CatalogRepository.toggleFavorite(film.key)
        ChannelRepository.markPlayed(b.key); ChannelRepository.markPlayed(a.key)
        assertEquals(listOf(a), ChannelRepository.channelsFor(ChannelRepository.GROUP_FAV))
        // Recents are ordered most recent first: a was played after b, so a comes first.
        assertEquals(listOf(a, b), ChannelRepository.channelsFor(ChannelRepository.GROUP_RECENT))
        Profiles.select(app, Profiles.add(app, "Léa")!!.id)
        // A newly added and selected profile starts with no favourites and no recents.
        assertEquals(0 to 0, ChannelRepository.favoriteCount() to ChannelRepository.recentCount())
        assertTrue(CatalogRepository.movies(CatalogRepository.CAT_FAV, "").isEmpty())
        Profiles.select(app, Profiles.MAIN_ID)
        // Returning to the main profile restores its 1 favourite and 2 recents, along with lastKey
        // and the film favourite.
        assertEquals(1 to 2, ChannelRepository.favoriteCount() to ChannelRepository.recentCount())
        assertEquals(a.key, ChannelRepository.lastKey)
        assertEquals(listOf(film.key), CatalogRepository.movies(CatalogRepository.CAT_FAV, "").map { it.key })
    }

    @Test fun groupsAndSearchFollowHiddenGroupsOrderAndKidProfile() {
        io { ChannelRepository.load(listOf(m3u(1, provider))) }
        Settings.hiddenGroups = setOf("Sport")
        assertEquals(listOf("Généralistes", "Information", "Jeunesse"), ChannelRepository.visibleGroups())
        // Hiding Sport leaves three groups, which hold 6 channels between them.
        assertEquals(6, ChannelRepository.visibleChannels().size)
        Settings.hiddenGroups = emptySet(); Settings.groupOrder = Settings.ORDER_ALPHA
        assertEquals(listOf("Généralistes", "Information", "Jeunesse", "Sport"), ChannelRepository.visibleGroups())
        // The query's leading space and upper case do not prevent a match.
        assertEquals(listOf("Info Continu"), ChannelRepository.search(" INFO").map { it.name })
        assertEquals(listOf("Stade Direct"), ChannelRepository.search("6").map { it.name })
        // SearchIndex ignores accents: "eco" finds "Éco Matin".
        assertEquals("Éco Matin", SearchIndex.search("eco").channels.first().name)
        val kid = Profiles.add(app, "Léa")!!
        // A kid profile limited to Jeunesse sees only that group, in listings, search and
        // channelsFor alike. byNumber also returns null for a channel outside it.
        Profiles.update(kid.copy(kid = true, allowedGroups = setOf("Jeunesse")))
        Profiles.select(app, kid.id)
        assertEquals(listOf("Jeunesse"), ChannelRepository.visibleGroups())
        assertEquals(listOf("Mini Mômes"), ChannelRepository.search("m").map { it.name })
        assertTrue(ChannelRepository.channelsFor("Sport").isEmpty())
        assertNull(ChannelRepository.byNumber(1))
    }

    @Test fun catalogueHidesAdultTitlesAndKeepsKidsToTheirCategories() {
        io { CatalogRepository.load(listOf(xtream(2, provider))) }
        fun titles(cat: String = CatalogRepository.CAT_ALL) = CatalogRepository.movies(cat, "az").map { it.name }
        val adult = "Nuit Fauve (2016)"
        // By default the adult title is missing from both the listing and search.
        assertFalse(adult in titles())
        assertTrue(CatalogRepository.search("fauve").isEmpty())
        Settings.adultUnlocked = true
        assertTrue(adult in titles())
        assertEquals(1, CatalogRepository.search("fauve").size)
        // With adultUnlocked off but hideAdult also off, the title shows again in its category
        // "12".
        Settings.adultUnlocked = false; Settings.hideAdult = false
        assertTrue(adult in titles("12"))
        val kid = Profiles.add(app, "Léa")!!
        Profiles.update(kid.copy(kid = true, allowedMovieCats = setOf("12"), allowedSeriesCats = setOf("22")))
        Profiles.select(app, kid.id)
        assertEquals(listOf("Dernier Train pour Lisbonne (2022)", "Le Phare (2019)"), titles())
        // For the kid profile, movieCategories keeps only the allowed "12", while
        // allMovieCategories still holds both categories.
        assertEquals(listOf("12") to 2, CatalogRepository.movieCategories.map { it.id } to CatalogRepository.allMovieCategories.size)
        assertEquals(listOf("Lulu la Loutre"), CatalogRepository.seriesList(CatalogRepository.CAT_ALL, "az").map { it.name })
        assertEquals(listOf("Lulu la Loutre"), CatalogRepository.search("lu").map { it.name })
    }
}
