package eu.fenrilio.myplayer.ui

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import eu.fenrilio.myplayer.R
import eu.fenrilio.myplayer.Settings
import java.util.WeakHashMap

/** Focus animations: scale on the focused item itself + optional pop on other views. Respects Settings.animations. */
object Focus {
    /**
     * On focus: scales the item up and recolors its text/icons with the theme's on-accent color.
     * Colors are saved per view and restored when focus is lost.
     */
    fun attach(view: View, scale: Float = 1.05f) {
        // Replaces any focus listener already set on the view.
        view.setOnFocusChangeListener { v, focused ->
            animate(v, focused, scale)
        }
    }

    /** Same animation as attach, callable directly. */
    fun animate(view: View, focused: Boolean, scale: Float = 1.05f) {
        recolor(view, focused)
        val target = if (focused) Settings.focusScale(scale) else 1f
        val d = Settings.animMs(if (focused) 150 else 120)
        // With zero duration the scale is set directly instead of animated.
        if (d == 0L) {
            view.scaleX = target; view.scaleY = target
            return
        }
        view.animate().scaleX(target).scaleY(target).setDuration(d)
            .setInterpolator(AnimationUtils.loadInterpolator(view.context, android.R.interpolator.fast_out_slow_in))
            .start()
    }

    /** On-accent ("contrast") color provided by the active theme; null if missing or not different from normal text. */
    private fun onAccent(view: View): Int? {
        val tv = TypedValue()
        val t = view.context.theme
        if (!t.resolveAttribute(R.attr.mpOnAccent, tv, true)) return null
        val on = tv.data
        // Returns null if mpText can't be resolved or equals mpOnAccent, since recoloring would
        // then change nothing.
        if (t.resolveAttribute(R.attr.mpText, tv, true) && tv.data != on) return on
        return null
    }

    /**
     * Keyed by the view passed to animate. The value is a List<Pair<View, Any?>> that covers that
     * view and all its descendants.
     */
    private val saved = WeakHashMap<View, Any>() // view → list of original (view, colors)

    private fun recolor(view: View, focused: Boolean) {
        val on = onAccent(view) ?: return
        if (focused) {
            // Repeated focus events must not save colors that were already recolored as the
            // originals.
            if (saved.containsKey(view)) return // already recolored
            val originals = ArrayList<Pair<View, Any?>>()
            walk(view) { v ->
                when (v) {
                    is TextView -> {
                        // For a TextView the saved value is Pair(text colors, compound drawable
                        // tint).
                        originals += v to (v.textColors to TextViewCompat.getCompoundDrawableTintList(v))
                        v.setTextColor(on)
                        TextViewCompat.setCompoundDrawableTintList(v, ColorStateList.valueOf(on)) // compound drawable icons
                    }
                    is ImageView -> {
                        // Images without a tint are left alone, so full-color drawables keep their
                        // colors.
                        if (v.imageTintList != null) { // only icons that already have a tint
                            originals += v to v.imageTintList
                            v.imageTintList = ColorStateList.valueOf(on)
                        }
                    }
                }
            }
            saved[view] = originals
        } else {
            @Suppress("UNCHECKED_CAST")
            val originals = saved.remove(view) as? List<Pair<View, Any?>> ?: return
            for ((v, c) in originals) {
                when (v) {
                    is TextView -> {
                        (c as? Pair<*, *>)?.let { (textColors, drawableColors) ->
                            (textColors as? ColorStateList)?.let { v.setTextColor(it) }
                            // A null saved tint restores the untinted state.
                            TextViewCompat.setCompoundDrawableTintList(v, drawableColors as? ColorStateList)
                        }
                    }
                    is ImageView -> v.imageTintList = c as? ColorStateList
                }
            }
        }
    }

    private fun walk(v: View, f: (View) -> Unit) {
        f(v)
        // Depth-first walk that includes the root view itself.
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), f)
    }

    /** Bounce effect: scales the view up to peak and back. */
    fun pop(view: View, peak: Float = 1.3f) {
        val d = Settings.animMs(120)
        if (d == 0L) return
        // The view scales up to peak over d, then back to 1 over another d. With d = 120 ms the
        // pop takes 240 ms.
        view.animate().scaleX(peak).scaleY(peak).setDuration(d)
            .withEndAction { view.animate().scaleX(1f).scaleY(1f).setDuration(d).start() }
            .start()
    }

    /** Plays an anim resource and calls back when finished (or immediately if "none"; half duration if "reduced"). */
    fun play(view: View, animRes: Int, onEnd: (() -> Unit)? = null) {
        if (Settings.animations == "none") {
            // With animations off the callback runs at once, synchronously.
            onEnd?.invoke(); return
        }
        val anim = AnimationUtils.loadAnimation(view.context, animRes)
        if (Settings.animations == "reduced") anim.duration = anim.duration / 2
        onEnd?.let { cb ->
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // Posting runs the callback after the animation's end handling instead of
                    // inside it.
                    view.post { cb() }
                }
            })
        }
        view.startAnimation(anim)
    }
}
