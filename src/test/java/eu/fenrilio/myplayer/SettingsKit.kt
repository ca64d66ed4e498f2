package eu.fenrilio.myplayer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the settings-area tests: main-looper polling, rows, sheet picks, dialogs. */
object Kit {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls [cond] up to 10 s, running the main looper in between (IO coroutines use real threads). */
    fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertTrue("condition not reached in 10 s", cond())
    }

    /** The app's own toast (AppToast) currently shown, or "". */
    fun toast(a: Activity) = a.findViewById<TextView>(R.id.txtToast)?.text?.toString() ?: ""

    /** Singletons keep the store of the first test's application: point them at this one. */
    fun freshStores() {
        for (o in listOf(Settings, Profiles, ChannelRepository))
            o.javaClass.declaredFields.filter { it.name == "prefs" }.forEach { it.isAccessible = true; it.set(o, null) }
    }

    /** The item view of [list] whose [id] text is [text], scrolled into place. */
    fun item(list: RecyclerView, text: String, id: Int = R.id.txtTitle): View {
        for (p in 0 until list.adapter!!.itemCount) {
            lay(list, p)
            val v = list.findViewHolderForAdapterPosition(p)?.itemView ?: continue
            if (v.findViewById<TextView>(id)?.text?.toString() == text) return v
        }
        val seen = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text }
        fail("no row « $text » in $seen (${list.adapter!!.itemCount}) ${(list.rootView.findViewById<TextView>(R.id.txtSectionTitle))?.text}"); throw AssertionError()
    }

    /** Scrolls [list] to [p] and lays it out now (pending adapter changes included). */
    private fun lay(list: RecyclerView, p: Int) {
        idle(); list.scrollToPosition(p)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
    }

    /** Titles of every row of the settings grid. */
    fun titles(a: Activity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.listRows)
        return (0 until list.adapter!!.itemCount).mapNotNull { p ->
            lay(list, p)
            list.findViewHolderForAdapterPosition(p)?.itemView?.findViewById<TextView>(R.id.txtTitle)?.text?.toString()
        }
    }

    /** The settings row [title], focused as the remote's OK finds it (Robolectric's currentFocus is set by hand). */
    fun row(a: Activity, title: String) =
        item(a.findViewById(R.id.listRows), title).apply { requestFocus(); shadowOf(a).setCurrentFocus(this) }
    fun value(a: Activity, title: String) = row(a, title).findViewById<TextView>(R.id.txtValue).text.toString()

    /** Picks the side-sheet entry [label]. */
    fun pick(a: Activity, label: String) = item(a.findViewById(R.id.sheetList), label, R.id.txtLabel).performClick().also { idle() }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types into the dialog's first EditText(s) in order, then presses [button]. */
    fun answer(vararg texts: String, button: Int = AlertDialog.BUTTON_POSITIVE, d: AlertDialog = dialog()) {
        val edits = mutableListOf<EditText>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is EditText) edits += v else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.window!!.decorView)
        texts.forEachIndexed { i, t -> edits[i].setText(t) }
        d.getButton(button).performClick(); idle()
    }
}
