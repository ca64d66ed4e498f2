/*
 * Draws the guide's time axis from three caller-set values. These are plain properties with no
 * custom setters, so a caller assigns them and then calls invalidate() to see the change. Theme
 * colours and the "HH:mm" formatter are resolved once, at construction. Every x position is the
 * time offset from windowStart times the ratio of view width to windowMs.
 */
package eu.fenrilio.myplayer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.res.ResourcesCompat
import eu.fenrilio.myplayer.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top ruler of the guide grid: a tick every half hour with its time label,
 * and a dot on the current time. Spacing matches [GuideStripView] because both
 * views compute positions from the same (windowStart, windowMs) inputs.
 */
class GuideRulerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var windowStart: Long = 0L
    var windowMs: Long = 2L * 60L * 60_000L
    var now: Long = 0L

    /**
     * Half an hour in milliseconds (1,800,000), used as the tick spacing.
     */
    private val step = 30L * 60_000L
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13f * resources.displayMetrics.scaledDensity
        typeface = ResourcesCompat.getFont(context, R.font.manrope_semibold)
    }
    private val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    private val cText = attrColor(R.attr.mpText)
    private val cText2 = attrColor(R.attr.mpText2)
    private val cLine = attrColor(R.attr.mpText3)
    private val cNow = attrColor(R.attr.mpFun2)

    private fun attrColor(attr: Int): Int {
        val tv = TypedValue()
        context.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f) return
        // With a 1200 px view and the default two-hour window, this gives 1/6000 px per ms, so
        // ticks fall 300 px apart.
        val pxPerMs = w / windowMs
        val windowEnd = windowStart + windowMs

        paint.color = cLine
        paint.alpha = 90
        c.drawRect(0f, h - density, w, h, paint)

        // Rounds up to the first multiple of step at or after windowStart: a start 10 minutes past
        // a multiple drops back 10 minutes, and the next step adds one step; a start already on a
        // multiple stays put.
        var t = windowStart - windowStart % step
        if (t < windowStart) t += step
        while (t < windowEnd) {
            val x = (t - windowStart) * pxPerMs
            paint.color = cLine
            paint.alpha = 140
            c.drawRect(x, h - 6f * density, x + 1f * density, h, paint)
            val label = fmt.format(Date(t))
            // Only the label of the half-hour slot that contains now gets the stronger text
            // colour.
            val current = t <= now && now < t + step
            text.color = if (current) cText else cText2
            // A label that would run past the right edge is skipped, so the last tick can stand
            // without text.
            if (x + text.measureText(label) + 6f * density <= w) {
                c.drawText(label, x + 5f * density, h - 9f * density, text)
            }
            t += step
        }
        if (now in windowStart until windowEnd) {
            val x = (now - windowStart) * pxPerMs
            paint.color = cNow
            paint.alpha = 255
            c.drawCircle(x, h - 4f * density, 4f * density, paint)
        }
    }
}
