/*
 * Checks that tapping a profile in the chooser opens the hub, makes that profile current and, with
 * the always box ticked, stores it as the automatic one. Profiles is a shared singleton, so the
 * test initialises it and adds Léa before the activity builds its list.
 */
package eu.fenrilio.myplayer

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The profile chooser, started directly (it lies behind the licence check). */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    @Test fun pickRemembersProfileAndOpensHub() {
        val ctx = RuntimeEnvironment.getApplication()
        Profiles.init(ctx)
        val lea = Profiles.add(ctx, "Léa")!!
        val a = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Clicks the box only when no profile is automatic yet, so the click turns it on rather
        // than off.
        a.findViewById<View>(R.id.chkAlways).apply { if (Profiles.autoId == 0) performClick() }
        val list = a.findViewById<RecyclerView>(R.id.listProfiles)
        list.findViewHolderForAdapterPosition(Profiles.all().indexOf(lea))!!.itemView.performClick()
        assertEquals(HubActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(lea.id, Profiles.currentId)
        assertEquals(lea.id, Profiles.autoId)
    }
}
