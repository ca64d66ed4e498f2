/*
 * Drives SearchActivity to test behaviour that the shared screen base gives it. Settings and
 * Reminders are process-wide singletons, so each test initialises them against the current
 * Robolectric application. Time passes only through the main looper: tests advance it with idle or
 * idleFor so that posted layouts, closing sheets, toast timeouts and the reminder tick run.
 * Side-sheet rows are read through their RecyclerView holders once the looper has laid them out.
 */
package eu.fenrilio.myplayer

import android.os.Looper
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.fenrilio.myplayer.ui.AppToast
import eu.fenrilio.myplayer.ui.SideSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The shared screen base (through SearchActivity): theme, font scale, side sheet, toasts, reminders. */
@RunWith(RobolectricTestRunner::class)
class ScreenBaseTest {
    /**
     * A getter, so each use reads the application of the running test rather than one captured
     * when the object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Settings must be initialised before the activity is built, because setup() runs onCreate,
     * which applies the theme and text scale.
     */
    private fun open(): SearchActivity {
        Settings.init(app)
        return Robolectric.buildActivity(SearchActivity::class.java).setup().get()
    }

    /**
     * Resolves the mpBg attribute in theme t, failing the test if the theme lacks it, and returns
     * its raw data; comparing two such values tells the themes apart.
     */
    private fun bg(t: android.content.res.Resources.Theme) =
        TypedValue().also { assertTrue(t.resolveAttribute(R.attr.mpBg, it, true)) }.data

    @Test fun appliesThemeAndFontScaleFromSettings() {
        Settings.init(app)
        Settings.theme = Settings.THEME_LIGHT; Settings.textScale = 1.2f
        // The finally block puts back the night theme and scale 1, since Settings outlives this
        // test.
        try {
            val a = open()
            assertEquals(bg(ContextThemeWrapper(app, R.style.Theme_MyPlayer_Light).theme), bg(a.theme))
            assertNotEquals(bg(ContextThemeWrapper(app, R.style.Theme_MyPlayer).theme), bg(a.theme))
            // The chosen scale multiplies the system's: with a system font scale of 1.0 the
            // activity reports 1.2.
            assertEquals(1.2f * app.resources.configuration.fontScale, a.resources.configuration.fontScale, 0.001f)
        } finally { Settings.theme = Settings.THEME_NIGHT; Settings.textScale = 1f }
    }

    private fun sheetRow(a: SearchActivity, i: Int): View {
        looper.idle()
        return a.findViewById<RecyclerView>(R.id.sheetList).findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test fun sideSheetShowsPicksAndClosesOnBackAndRight() {
        val a = open()
        var picked = -1
        val show = {
            a.sheet.show("Titre", "Sous-titre", listOf(SideSheet.Item("A", iconRes = R.drawable.ic_play),
                SideSheet.Item("B", selected = true))) { picked = it }
        }
        show()
        assertTrue(a.sheet.isShowing)
        assertEquals("Titre", a.findViewById<TextView>(R.id.sheetTitle).text)
        // An item with iconRes shows its icon, and the unselected row keeps its check INVISIBLE
        // rather than GONE.
        assertEquals(View.VISIBLE, sheetRow(a, 0).findViewById<View>(R.id.imgIcon).visibility)
        assertEquals(View.VISIBLE, sheetRow(a, 1).findViewById<View>(R.id.imgCheck).visibility)
        assertEquals(View.INVISIBLE, sheetRow(a, 0).findViewById<View>(R.id.imgCheck).visibility)
        sheetRow(a, 1).performClick()
        assertEquals(1, picked); assertFalse(a.sheet.isShowing)
        for (key in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT)) {
            show(); picked = -1
            // Back and the right key each close the sheet and are consumed, as onKeyDown returns
            // true, without calling the pick callback.
            assertTrue(a.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
            assertFalse(a.sheet.isShowing); assertEquals(-1, picked)
        }
        // After a second of looper time the panel is gone from the hierarchy, not just hidden.
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(a.findViewById<View>(R.id.sheetPanel))
    }

    @Test fun appToastShowsEachKindOneAtATime() {
        val a = open()
        for (k in AppToast.Kind.values()) {
            a.toast("msg $k", k)
            assertEquals("msg $k", a.findViewById<TextView>(R.id.txtToast).text)
            assertTrue(a.findViewById<android.widget.ImageView>(R.id.imgToastIcon).drawable != null)
        }
        val root = a.findViewById<android.view.ViewGroup>(android.R.id.content)
        // Counts the content root's direct children that hold a toast text: exactly one, however
        // many kinds were shown.
        assertEquals(1, (0 until root.childCount).count { root.getChildAt(it).findViewById<View>(R.id.txtToast) != null })
        looper.idleFor(Duration.ofSeconds(4))
        assertNull(a.findViewById<View>(R.id.txtToast))
    }

    @Test fun reminderTickShowsDueReminderThenZapsOrWarns() {
        DemoProvider.load()
        Reminders.init(app)
        val ch = ChannelRepository.channels.first { it.name == "Info Continu" }
        val now = System.currentTimeMillis()
        // Toggling an absent reminder adds it; this one starts 30 s ahead and ends 30 min ahead,
        // yet is already shown after 2 s of looper time.
        Reminders.toggle(Reminders.Reminder(ch.key, ch.name, now + 30_000, now + 1_800_000, "Débat"))
        val a = open()
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(a.sheet.isShowing)
        assertEquals(a.getString(R.string.reminder_title), a.findViewById<TextView>(R.id.sheetTitle).text)
        sheetRow(a, 0).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(ch.key, i.getStringExtra("key")); assertEquals(ch.group, i.getStringExtra("group"))
        // Fired once: the next tick shows nothing. A reminder whose channel is gone warns instead.
        looper.idleFor(Duration.ofSeconds(21))
        assertFalse(a.sheet.isShowing)
        // Its key matches no loaded channel, so after the next tick its row leads to a toast and
        // no activity.
        Reminders.toggle(Reminders.Reminder("http://gone", "Disparue", now + 30_000, now + 1_800_000, "X"))
        looper.idleFor(Duration.ofSeconds(21))
        sheetRow(a, 0).performClick()
        assertEquals(a.getString(R.string.reminder_channel_gone), a.findViewById<TextView>(R.id.txtToast).text)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
