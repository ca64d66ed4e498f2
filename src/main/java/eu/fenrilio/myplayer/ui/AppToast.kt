/*
 * Builds a toast view, sets its text and a per-kind icon and tint, adds it on top of the
 * activity's content frame, and schedules its fade-out. The shared current field links calls: each
 * show removes the previous toast first, and a delayed hide only acts while its own view is still
 * current.
 */
package eu.fenrilio.myplayer.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import eu.fenrilio.myplayer.R
import eu.fenrilio.myplayer.Settings

/**
 * In-app toast shown inside the Activity's root content view. The icon is tinted with a theme
 * attribute chosen by [Kind]. Auto-dismisses after a fixed duration; a new toast replaces the
 * current one.
 */
object AppToast {
    enum class Kind { INFO, SUCCESS, WARN, ERROR }

    private const val DURATION_MS = 2500L
    private var current: View? = null

    fun show(activity: Activity, text: CharSequence, kind: Kind = Kind.INFO) {
        if (activity.isFinishing) return
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        current?.let { old -> (old.parent as? FrameLayout)?.removeView(old) }

        // Passing root supplies layout params while attachToRoot false keeps it detached until
        // styled and added below.
        val v = LayoutInflater.from(activity).inflate(R.layout.view_toast, root, false)
        v.findViewById<TextView>(R.id.txtToast).text = text

        val icon = v.findViewById<ImageView>(R.id.imgToastIcon)
        val (drawable, attr) = when (kind) {
            Kind.SUCCESS -> R.drawable.ic_check_circle to R.attr.mpSuccess
            Kind.WARN -> R.drawable.ic_warning to R.attr.mpFun2
            Kind.ERROR -> R.drawable.ic_error to R.attr.mpDanger
            Kind.INFO -> R.drawable.ic_info to R.attr.mpAccent
        }
        icon.setImageResource(drawable)
        icon.imageTintList = ColorStateList.valueOf(themeColor(activity, attr))

        root.addView(v)
        current = v
        val dur = Settings.animMs(200)
        // Starts 24 px lower and transparent, so the entry animation fades it in while sliding it
        // up into place.
        v.alpha = 0f
        v.translationY = 24f
        v.animate().alpha(1f).translationY(0f).setDuration(dur).start()

        v.postDelayed({
            // A toast replaced within the 2500 ms is skipped here, so it cannot fade out or clear
            // a newer one.
            if (current !== v) return@postDelayed
            v.animate().alpha(0f).translationY(16f).setDuration(Settings.animMs(160))
                .withEndAction {
                    root.removeView(v)
                    // Checked again because another toast may have become current during the
                    // fade-out.
                    if (current === v) current = null
                }.start()
        }, DURATION_MS)
    }

    fun themeColor(activity: Activity, attr: Int): Int {
        // The styled-attributes array must be recycled; finally runs it after the return value is
        // computed.
        val ta = activity.obtainStyledAttributes(intArrayOf(attr))
        try {
            return ta.getColor(0, ContextCompat.getColor(activity, R.color.a_accent))
        } finally {
            ta.recycle()
        }
    }
}
