/*
 * Checks playlist management in PlaylistsActivity against a portal stub and a provider stub. Under
 * a refused licence the screen finishes with the portal's toast. Each test then reaches its
 * private methods and fields by reflection through call and set, drives the dialogs these open
 * with Kit, and checks each result against the portal's own list through PortalApi. The first test
 * runs create, connection test, lock, reorder, channel load and delete in sequence, each step
 * relying on the previous one's portal state; the second covers the PIN a locked playlist needs.
 */
package eu.fenrilio.myplayer

import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.PortalStub
import stubs.ProviderStub

/**
 * Playlists management (job 4). The screen closes with the portal's message while the licence is
 * refused; what follows that check is run by calling the screen's own code paths directly.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp-television")
class PlaylistsManageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val portal = PortalStub(0, null)
    private val provider = ProviderStub(0)
    /**
     * Lazy, so the API and the MAC are only built inside a test, after setUp has run.
     */
    private val api by lazy { PortalApi(app) }
    private val mac by lazy { DeviceId.mac(app) }

    @Before fun setUp() {
        Kit.freshStores(); Settings.init(app); ChannelRepository.init(app)
        portal.start(); provider.start(); PortalApi.saveBaseUrl(app, portal.url())
    }

    @After fun tearDown() { portal.stop(); provider.stop() }

    /**
     * Takes the first declared method with that name and argument count, made accessible so
     * private ones can run; nulls pass as arguments.
     */
    private fun PlaylistsActivity.call(name: String, vararg args: Any?) =
        PlaylistsActivity::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(this, *args)

    /**
     * Overwrites a private field, used to give the screen the portal's current list before acting
     * on it.
     */
    private fun PlaylistsActivity.set(name: String, v: Any?) =
        PlaylistsActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(this, v)

    /**
     * The !! fails the test if no device key has been saved.
     */
    private fun remote() = runBlocking { api.listPlaylists(mac, DeviceId.savedKey(app)!!) }
    /**
     * Matches any toast shown with that text, not only the latest one.
     */
    private fun toastAfter(text: String) = Kit.waitUntil { ShadowToast.showedToast(text) }

    @Test fun closesWhileRefusedThenEditTestCreateLockReorderDeleteAndReload() {
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        Kit.waitUntil { a.isFinishing }
        assertEquals("Licence expirée : contactez votre revendeur.", ShadowToast.getTextOfLatestToast())

        // Two nulls open the dialog for a new playlist.
        a.call("showEditDialog", null, null)
        val d = Kit.dialog()
        val result = d.findViewById<TextView>(R.id.txtResult)!!
        // Saving with no address fills the result line and leaves the dialog open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Adresse de la liste invalide (http:// ou https://)", result.text.toString())
        d.findViewById<RadioButton>(R.id.rbXtream)!!.isChecked = true
        // The neutral button tests the connection; a wrong password is reported as refused
        // credentials.
        Kit.answer("Démo", provider.url(), provider.username(), "faux", button = AlertDialog.BUTTON_NEUTRAL, d = d)
        Kit.waitUntil { result.text.startsWith("Échec du test : Identifiants refusés") }
        Kit.answer("Démo", provider.url(), provider.username(), provider.password(), provider.xmltvUrl(), button = AlertDialog.BUTTON_NEUTRAL, d = d)
        Kit.waitUntil { result.text == "Liste joignable : HTTP 200" }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastAfter("Liste ajoutée")
        // A second playlist is created through the API directly, so the portal lists the dialog's
        // one first.
        runBlocking { api.createPlaylist(mac, DeviceId.savedKey(app)!!, PlaylistDraft("m3u", "M3U", url = provider.m3uUrl())) }
        val (demo, m3u) = remote()
        assertEquals("Démo", demo.name); assertTrue(demo.isXtream); assertEquals(provider.xmltvUrl(), demo.epgUrl)

        // Locking needs the PIN defined twice.
        a.call("setLocked", demo, true)
        Kit.answer("1234", "1234")
        toastAfter("Liste verrouillée")
        assertTrue(remote()[0].locked)
        a.set("playlists", remote())
        // Moving the first playlist by 1 swaps the two, so M3U comes first.
        a.call("move", remote()[0], 1)
        toastAfter("Ordre enregistré")
        assertEquals(listOf(m3u.id, demo.id), remote().map { it.id })

        runBlocking { assertTrue(ChannelRepository.load(remote(), true)) }
        a.set("playlists", remote()); a.findViewById<RecyclerView>(R.id.listPlaylists).adapter!!.notifyDataSetChanged(); Kit.idle()
        val status = Kit.item(a.findViewById(R.id.listPlaylists), "M3U", R.id.txtName).findViewById<TextView>(R.id.txtStatus)
        // The status line shows the channel count from the load report.
        assertEquals("✓ ${ChannelRepository.reportFor(m3u.id)!!.channelCount} chaînes", status.text.toString())

        // After the reorder index 1 is the locked Démo, so deletion asks for confirmation and then
        // the PIN.
        a.call("deletePlaylist", remote()[1])
        Kit.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Kit.idle()
        Kit.answer("1234")
        toastAfter("Liste supprimée")
        assertEquals(listOf(m3u.id), remote().map { it.id })
    }

    @Test fun aLockedPlaylistNeedsTheDevicePinOnThePortal() {
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        Kit.waitUntil { a.isFinishing }
        a.call("showEditDialog", null, null)
        // Marking a new playlist locked asks for the PIN twice before it is created.
        Kit.dialog().findViewById<android.widget.CheckBox>(R.id.checkLocked)!!.isChecked = true
        Kit.answer("Enfants", provider.m3uUrl())
        Kit.answer("1234", "1234")
        toastAfter("Liste ajoutée")
        val p = remote().single()
        assertTrue(p.locked)

        a.call("showEditDialog", p, null)
        val d = Kit.dialog()
        // Editing a locked playlist straight through the dialog is refused on the portal.
        Kit.answer("Enfants 2", d = d)
        Kit.waitUntil { d.findViewById<TextView>(R.id.txtResult)!!.text == "Liste verrouillée : code PIN requis." }
        d.dismiss()
        // editPlaylist asks for the PIN first: a wrong one keeps its dialog with an error, and the
        // right one opens the edit dialog.
        a.call("editPlaylist", p)
        Kit.answer("0000")
        Kit.waitUntil { Kit.dialog().findViewById<EditText>(R.id.editPin)!!.error?.toString() == "Code PIN incorrect" }
        Kit.answer("1234")
        Kit.waitUntil { Kit.dialog().findViewById<TextView>(R.id.txtResult) != null }
        Kit.answer("Enfants 2")
        toastAfter("Liste modifiée")
        assertEquals("Enfants 2", remote().single().name)
    }
}
