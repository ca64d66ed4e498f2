/*
 * Checks under Robolectric that the app name resource and the package name resolve. It also checks
 * that DeviceId gives an uppercase colon-separated hex MAC that is the same on every call.
 */
package eu.fenrilio.myplayer

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The linked resources load through the first commit's R, and the device id keeps its form. */
@RunWith(RobolectricTestRunner::class)
class BuildTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test fun appResourceLoadsThroughCommittedR() {
        assertEquals("MyPlayer", context.getString(R.string.app_name))
        assertEquals("eu.fenrilio.myplayer", context.packageName)
    }

    @Test fun deviceMacIsStableAndKeyIsStored() {
        val mac = DeviceId.mac(context)
        assertTrue(mac, Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(mac))
        assertEquals(mac, DeviceId.mac(context))
        // A fresh application has no key saved, so savedKey is null until saveKey writes one.
        assertNull(DeviceId.savedKey(context))
        DeviceId.saveKey(context, "K1")
        assertEquals("K1", DeviceId.savedKey(context))
    }
}
