/*
 * Opens SettingsActivity on a chosen section and works through its rows as a remote would, using
 * Kit to focus rows, pick side-sheet entries and answer dialogs. Each test starts fresh portal and
 * provider stubs, rebinds the settings singletons to the current application and points the portal
 * address at the portal stub; teardown clears the DNS mode and stops both stubs. Results are read
 * from Settings, from the rows' shown values and from the app's toasts, and background work is
 * awaited with Kit.waitUntil. Tests that rebuild the screen keep the ActivityController so that
 * get() returns the new instance.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.graphics.Bitmap
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import coil.Coil
import coil.memory.MemoryCache
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.PortalStub
import stubs.ProviderStub

/** Settings screen (job 1): sections, rows and choices, rebuilds, info, network, maintenance. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp-television")
class SettingsScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val portal = PortalStub(0, null)
    private val provider = ProviderStub(0)

    @Before fun setUp() {
        // freshStores must come before Settings.init, or the singletons keep the store of an
        // earlier test's application.
        Kit.freshStores(); Settings.init(app); Net.reset()
        portal.start(); provider.start()
        PortalApi.saveBaseUrl(app, portal.url())
    }

    /**
     * The DNS test leaves dnsMode set and Settings outlives the test, so it is put back to ""
     * here.
     */
    @After fun tearDown() { Settings.dnsMode = ""; Net.reset(); portal.stop(); provider.stop() }

    /**
     * Returns the controller rather than the activity, so a test can call get() again after a
     * rebuild.
     */
    private fun open(section: String) = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_SECTION, section)).setup()

    @Test fun choicesTogglesAndRightKeyChangeSettings() {
        val a = open(SettingsActivity.SEC_PLAYBACK).get()
        assertEquals("Lecture", a.findViewById<TextView>(R.id.txtSectionTitle).text.toString())
        Kit.row(a, "Format de l'image").performClick(); Kit.pick(a, "Zoomer")
        assertEquals("zoom", Settings.aspect)
        assertEquals("Zoomer", Kit.value(a, "Format de l'image"))
        // The right key changes a choice row in place; here it moves the buffer to "high".
        Kit.row(a, "Mémoire tampon").dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("high", Settings.buffer)
        // Clicking a toggle row flips it; it starts on, so one click turns decoder fallback off.
        Kit.row(a, "Repli du décodeur").performClick()
        assertFalse(Settings.decoderFallback)
        assertEquals("Désactivé", Kit.value(a, "Repli du décodeur"))
    }

    @Test fun themeAndTextSizeRebuildTheScreen() {
        val c = open(SettingsActivity.SEC_APPEARANCE)
        val first = c.get()
        // Picking a theme recreates the activity, so first is stale afterwards and rows must be
        // read from c.get().
        Kit.row(first, "Thème").performClick(); Kit.pick(first, "Clair")
        assertEquals(R.style.Theme_MyPlayer_Light, Settings.themeRes())
        val second = c.get()
        assertNotSame(first, second)
        Kit.row(second, "Taille du texte").performClick(); Kit.pick(second, "Grande")
        assertNotSame(second, c.get())
        assertEquals(1.15f, c.get().resources.configuration.fontScale, 0.01f)
    }

    @Test fun infoAndAboutShowLicenceDeviceAndAccountsThenClearStorageReloads() {
        val api = PortalApi(app); val mac = DeviceId.mac(app)
        // A first sync yields the device key that createPlaylist needs; m3u is the M3U playlist,
        // the last value of the runBlocking block, and a second sync follows.
        val key = runBlocking { api.sync(mac) }.deviceKey
        val m3u = runBlocking {
            api.createPlaylist(mac, key, PlaylistDraft("xtream", "Compte démo", host = provider.url(),
                username = provider.username(), password = provider.password()))
            api.createPlaylist(mac, key, PlaylistDraft("m3u", "Liste M3U", url = provider.m3uUrl()))
        }.also { runBlocking { api.sync(mac) } }
        val a = open(SettingsActivity.SEC_INFO).get()
        assertEquals("Licence expirée", Kit.value(a, "État de la licence"))
        assertEquals(key, Kit.value(a, "Clé appareil"))
        assertEquals(mac, Kit.value(a, "Adresse MAC"))
        assertTrue(Kit.value(a, "Modèle").contains("Android"))
        // Account status arrives asynchronously, so the row is polled until it shows the active
        // account and its expiry.
        Kit.waitUntil { Kit.value(a, "Compte démo").startsWith("Compte actif · expire : ") }
        assertTrue(Kit.value(a, "Compte démo").endsWith("connexions 0/2"))

        Kit.row(a, "Vider le stockage").performClick()
        Kit.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the clear starts a channel reload, signalled by the toast; afterwards
        // channels exist and the M3U playlist's report is ok.
        Kit.waitUntil { Kit.toast(a).startsWith("Chaînes mises à jour") }
        assertTrue(ChannelRepository.channels.isNotEmpty())
        assertTrue(ChannelRepository.reportFor(m3u.id)!!.ok)

        val b = open(SettingsActivity.SEC_ABOUT).get()
        Kit.waitUntil { Kit.value(b, "Licence") == "Licence expirée" }
        assertEquals(portal.url(), Kit.value(b, "Portail"))
    }

    @Test fun portalAddressIsValidatedThenTestedOnHealth() {
        val a = open(SettingsActivity.SEC_NETWORK).get()
        Kit.row(a, "Adresse du portail").performClick(); Kit.answer("portail.example")
        assertEquals("L'adresse doit commencer par http:// ou https://", Kit.toast(a))
        assertEquals(portal.url(), PortalApi.baseUrl(a))
        // The provider stub answers the health request with 404, so a reachable host without the
        // portal API is reported unreachable.
        Kit.row(a, "Adresse du portail").performClick(); Kit.answer(provider.url())
        Kit.waitUntil { Kit.toast(a) == "Portail injoignable : HTTP 404" }
        assertTrue(provider.requests().any { it.contains("/api/v1/health") })
        Kit.row(a, "Adresse du portail").performClick(); Kit.answer(portal.url())
        Kit.waitUntil { Kit.toast(a) == "Portail joignable" }
        assertEquals(portal.url(), PortalApi.baseUrl(a))
    }

    @Test fun dnsCustomUrlDialogAcceptsOnlyHttps() {
        val a = open(SettingsActivity.SEC_NETWORK).get()
        for (bad in listOf("http://127.0.0.1/dns-query", "https://x", "doh.example")) {
            Kit.row(a, "DNS").performClick(); Kit.pick(a, "DoH personnalisé"); Kit.answer(bad)
            assertEquals("Adresse DoH invalide : https:// requis", Kit.toast(a))
            assertEquals("", Settings.dnsMode)
        }
        Kit.row(a, "DNS").performClick(); Kit.pick(a, "DoH personnalisé"); Kit.answer("https://doh.example/dns-query")
        assertEquals("custom", Settings.dnsMode)
        assertEquals("https://doh.example/dns-query", Settings.dnsCustomUrl)
        assertEquals("DoH personnalisé", Kit.value(a, "DNS"))
        Kit.row(a, "DNS").dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("", Settings.dnsMode)
    }

    @Test fun maintenanceClearsCachesResetsAndChecksForUpdate() {
        val c = open(SettingsActivity.SEC_MAINT)
        val a = c.get()
        // Seeds a file for each cache before clearing it, so the check shows the action deleted
        // something.
        val channels = File(a.filesDir, "channels.json").apply { writeText("{}") }
        Kit.row(a, "Vider le cache des chaînes").performClick()
        assertFalse(channels.exists()); assertEquals("Cache vidé", Kit.toast(a))
        val epg = File(a.cacheDir, "epg").apply { mkdirs(); File(this, "guide.xml").writeText("<tv/>") }
        Kit.row(a, "Vider le cache du guide").performClick()
        assertFalse(epg.exists())
        val logos = Coil.imageLoader(a).memoryCache!!
        logos[MemoryCache.Key("logo")] = MemoryCache.Value(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        Kit.row(a, "Vider le cache des logos").performClick()
        // The logo cache is emptied asynchronously, so its size is polled until it reaches 0.
        Kit.waitUntil { logos.size == 0 }
        Settings.showClock = false
        Kit.row(a, "Réinitialiser les réglages").performClick()
        Kit.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Kit.idle()
        assertTrue(Settings.showClock)
        val b = c.get()
        Kit.row(b, "Rechercher une mise à jour").performClick()
        Kit.waitUntil { Kit.toast(b) == "Application à jour (0.10.1)" }
    }
}
