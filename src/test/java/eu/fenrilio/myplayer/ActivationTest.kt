/*
 * Drives the start screen in Robolectric against a local PortalStub. Each test instance starts its
 * own portal, and the portal is stopped after the test. Tests save the portal's URL as the base
 * before building the activity, then poll with waitFor. waitFor alternates real sleeps with
 * main-looper time, so replies from network threads can reach the UI. Assertions read view texts,
 * visibility and enabled state, and the saved device key. The PIN-limit case instead reads the
 * ApiException that PortalApi throws directly.
 */
package eu.fenrilio.myplayer

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.fenrilio.myplayer.ui.ConfettiView
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalStub

/** The start screen against the portal stand-in, which always refuses the licence. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * A getter, so each access returns the current test's application rather than one captured
     * when the instance was built.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port. JUnit builds a new instance per test, so every test
     * gets a fresh portal, which stop() shuts down.
     */
    private val portal = PortalStub(0, null).apply { start() }

    @After fun stop() = portal.stop()

    /**
     * Polls up to 500 times, each round a 20 ms sleep plus 20 ms of main-looper time, so at least
     * about 10 s in all, then fails with the label. The sleep lets server and network threads
     * progress, and the idling runs the UI callbacks they post.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(500) {
            if (cond()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        throw AssertionError("timeout: $what")
    }

    /**
     * setup() takes the activity to its resumed state, so its start-up work has begun before the
     * test polls.
     */
    private fun start(): ActivationActivity =
        Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    private fun text(a: ActivationActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Registers and waits until the screen shows the device key. */
    private fun registered(): ActivationActivity {
        // Must be saved before start(), or the activity would use whatever base URL was stored
        // before.
        PortalApi.saveBaseUrl(ctx, portal.url())
        // Done only when a key is saved and that same key is on screen. While no key is saved,
        // ?.let yields null, and == true turns that into false.
        return start().also { a -> waitFor("key shown") { DeviceId.savedKey(ctx)?.let { text(a, R.id.txtKey) == it } == true } }
    }

    /**
     * Collects every TextView's text depth-first. Searching the whole decor view finds the sheet's
     * rows wherever they are attached in it.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The portal refuses the licence. The key still shows, as 8 characters from A-Z and 2-9, but
     * the expired card and status appear and both navigation buttons stay disabled.
     */
    @Test fun registrationShowsKeyAndExpiredCard() {
        val a = registered()
        assertTrue(text(a, R.id.txtKey).matches(Regex("[A-Z2-9]{8}")))
        assertEquals(DeviceId.mac(ctx), text(a, R.id.txtMac))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardBlocked).visibility)
        assertEquals(a.getString(R.string.blocked_expired_title), text(a, R.id.txtBlockedTitle))
        assertEquals("Licence expirée : contactez votre revendeur.", text(a, R.id.txtBlockedMsg))
        assertEquals(a.getString(R.string.status_expired), text(a, R.id.txtLicense))
        assertFalse(a.findViewById<View>(R.id.btnPlaylists).isEnabled)
        assertFalse(a.findViewById<View>(R.id.btnChannels).isEnabled)
    }

    @Test fun firstConfettiBurstGetsTheHiddenViewLaidOutAndShown() {
        val confetti = start().findViewById<ConfettiView>(R.id.confetti)
        confetti.burst(intArrayOf(Color.RED))
        // Never laid out while GONE: the burst waits for a layout that only a view that isn't GONE gets.
        assertNotEquals(View.GONE, confetti.visibility)
        // Robolectric's frames run the whole burst at once: it fades out and hides the view again.
        waitFor("burst") { confetti.alpha < 1f }
        assertEquals(View.GONE, confetti.visibility)
    }

    @Test fun helpSheetListsMacAndKey() {
        val a = registered()
        a.findViewById<View>(R.id.btnHelp).performClick()
        // The sheet counts as filled only once it is showing and the saved key is among the texts
        // in the window.
        waitFor("sheet rows") { a.sheet.isShowing && DeviceId.savedKey(ctx)!! in texts(a.window.decorView) }
        val shown = texts(a.window.decorView)
        assertTrue(shown.toString(), DeviceId.mac(ctx) in shown && a.getString(R.string.label_key) in shown)
    }

    @Test fun rejectedKeyLeadsToRegistration() {
        // A key saved before start and rejected by the portal must give way to a newly registered
        // key.
        DeviceId.saveKey(ctx, "WRONGKEY")
        val a = registered()
        assertNotEquals("WRONGKEY", text(a, R.id.txtKey))
    }

    @Test fun tooManyPinAttemptsGiveTheirMessage() {
        PortalApi.saveBaseUrl(ctx, portal.url())
        val api = PortalApi(ctx)
        val mac = DeviceId.mac(ctx)
        // Goes through PortalApi with no activity. sync gives a key, the PIN is set, and five
        // wrong PINs each return false. The sixth call then fails, even with the right PIN.
        val e = runBlocking {
            val key = api.sync(mac).deviceKey
            api.setPin(mac, key, "1234")
            repeat(5) { assertFalse(api.verifyPin(mac, key, "0000")) }
            runCatching { api.verifyPin(mac, key, "1234") }.exceptionOrNull()
        }
        assertEquals(429, (e as ApiException).code)
        assertEquals(ctx.getString(R.string.error_too_many_attempts), e.message)
    }

    @Test fun unreachablePortalShowsErrorState() {
        // Binding to port 0 yields a free loopback port, and use closes it again. The URL then
        // points at a port with no listener, so connections are refused.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        PortalApi.saveBaseUrl(ctx, "http://127.0.0.1:$closed")
        val a = start()
        // Formatting with an empty argument gives the status text's fixed prefix, so startsWith
        // matches whatever error detail follows it.
        val prefix = a.getString(R.string.status_error, "")
        waitFor("error status") { text(a, R.id.txtStatus).startsWith(prefix) }
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardBlocked).visibility)
    }
}
