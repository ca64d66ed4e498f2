/*
 * Keeps a 2:3 poster shape by deriving the height from the measured width alone.
 */
package eu.fenrilio.myplayer.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Poster-ratio image (2:3) that sizes its own height from its width.
 */
class PosterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Integer division rounds down, so width 201 gives height 301; the parent's height spec is
        // ignored entirely.
        val h = w * 3 / 2
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        )
    }
}
