/*
 * Shows a modal list panel on top of the activity's content frame and keeps focus out of the
 * screen behind it while it is open. show inflates the sheet, adds it to the content frame, fills
 * a RecyclerView through the private Adapter and focuses one row. Picking an enabled row or
 * tapping the scrim calls dismiss, which restores the saved focusability and focus and then runs
 * onDismiss. Calling show while a sheet is open first removes the old one without animation, so
 * each instance holds at most one sheet.
 */
package eu.fenrilio.myplayer.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.fenrilio.myplayer.R

/**
 * Side sheet lists
 */
class SideSheet(private val activity: Activity) {

    /**
     * The adapter reads only icon, which defaults to iconRes, so a caller may set either one; if
     * both are set, icon wins. A value of 0 means no icon.
     */
    data class Item(
        val label: String,
        val detail: String? = null,
        val selected: Boolean = false,
        @DrawableRes val iconRes: Int = 0,
        val enabled: Boolean = true,
        val danger: Boolean = false,
        @DrawableRes val icon: Int = iconRes, // both names are used by callers
    )

    /**
     * Non-null exactly while a sheet is attached; isShowing and the early return in dismiss depend
     * on this.
     */
    private var root: View? = null
    private var onDismiss: (() -> Unit)? = null

    /**
     * The content frame's first child, whose original descendantFocusability is kept in
     * prevFocusability until dismiss.
     */
    private var blocked: ViewGroup? = null
    private var prevFocusability = android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS

    private var prevFocus: View? = null

    private val content: FrameLayout
        get() = activity.findViewById(android.R.id.content)

    val isShowing: Boolean get() = root != null

    /** Opens the panel; [initialFocus] is the index to focus (defaults to the first checked, else the first enabled). */
    fun show(title: String, subtitle: String? = null, items: List<Item>,
             onDismiss: (() -> Unit)? = null,
             initialFocus: Int = -1,
             onPick: (Int) -> Unit) {
        // Closing any open sheet first restores the old focusability. Without this,
        // prevFocusability would record FOCUS_BLOCK_DESCENDANTS and the screen would stay blocked
        // after this sheet closes.
        dismiss(animated = false)
        this.onDismiss = onDismiss
        val host = content
        val main = host.getChildAt(0) as? ViewGroup
        // Block focus from entering the screen behind
        prevFocus = activity.currentFocus
        if (main != null) {
            blocked = main
            prevFocusability = main.descendantFocusability
            main.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        val view = LayoutInflater.from(activity).inflate(R.layout.view_side_sheet, host, false)
        view.findViewById<TextView>(R.id.sheetTitle).text = title
        val sub = view.findViewById<TextView>(R.id.sheetSubtitle)
        sub.text = subtitle ?: ""
        sub.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE

        val list = view.findViewById<RecyclerView>(R.id.sheetList)
        list.layoutManager = LinearLayoutManager(activity)
        // dismiss runs before onPick, so onDismiss fires first and onPick may open another sheet
        // on this instance.
        list.adapter = Adapter(items) { index -> dismiss(); onPick(index) }
        view.findViewById<View>(R.id.sheetScrim).setOnClickListener { dismiss() }

        host.addView(view)
        root = view
        Focus.play(view.findViewById(R.id.sheetPanel), R.anim.sheet_in)

        // Focus the current choice (or the first selectable one)
        val target = when {
            // Example: for items [disabled, enabled, enabled+selected] with no initialFocus, the
            // target is 2. With nothing selected it is 1. With every row disabled, or an empty
            // list, it falls back to 0.
            initialFocus in items.indices -> initialFocus
            else -> items.indexOfFirst { it.selected }
        }.let { if (it < 0) items.indexOfFirst { x -> x.enabled }.coerceAtLeast(0) else it }
        list.scrollToPosition(target)
        // Rows have no view holders until after layout, so focus is requested in a post. If the
        // target row is not bound, focus falls back to row 0.
        list.post {
            list.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
                ?: list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        }
    }

    fun dismiss(animated: Boolean = true) {
        val view = root ?: return
        root = null
        blocked?.descendantFocusability = prevFocusability
        blocked = null
        val remove = { (view.parent as? ViewGroup)?.removeView(view) }
        // root is cleared before the out animation finishes, so a new show can attach while the
        // old view is still fading out.
        if (animated) Focus.play(view.findViewById(R.id.sheetPanel), R.anim.sheet_out) { remove() } else remove()
        // Return focus to the element that was active
        prevFocus?.takeIf { it.isAttachedToWindow }?.requestFocus()
        prevFocus = null
        onDismiss?.invoke(); onDismiss = null
    }

    private class Adapter(
        private val items: List<Item>,
        private val onPick: (Int) -> Unit,
    ) : RecyclerView.Adapter<Adapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.imgIcon)
            val label: TextView = v.findViewById(R.id.txtLabel)
            val detail: TextView = v.findViewById(R.id.txtDetail)
            val check: ImageView = v.findViewById(R.id.imgCheck)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sheet, parent, false)
            val h = VH(v)
            v.setOnClickListener {
                val pos = h.bindingAdapterPosition
                // bindingAdapterPosition is negative for an unbound holder. Disabled rows cannot
                // take focus but can still be tapped, so the enabled check ignores those taps.
                if (pos >= 0 && items[pos].enabled) onPick(pos)
            }
            Focus.attach(v, 1.03f)
            return h
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val e = items[position]
            h.label.text = e.label
            h.detail.text = e.detail ?: ""
            h.detail.visibility = if (e.detail.isNullOrBlank()) View.GONE else View.VISIBLE
            h.icon.visibility = if (e.icon != 0) View.VISIBLE else View.GONE
            if (e.icon != 0) h.icon.setImageResource(e.icon)
            h.check.visibility = if (e.selected) View.VISIBLE else View.INVISIBLE
            h.itemView.alpha = if (e.enabled) 1f else 0.45f
            h.itemView.isFocusable = e.enabled
            // danger: labels from the theme's mpDanger.
            val tone = AppToast.themeColor(
                h.itemView.context as android.app.Activity,
                if (e.danger) R.attr.mpDanger else R.attr.mpText,
            )
            h.label.setTextColor(tone)
            h.icon.imageTintList = android.content.res.ColorStateList.valueOf(tone)
        }
    }
}
