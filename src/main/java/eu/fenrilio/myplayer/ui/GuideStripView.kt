/*
 * Draws one channel's row of the timeline guide from state supplied by bind(), which replaces
 * every input except windowMs and then requests a redraw. onDraw maps each programme's start and
 * stop through the same pixels-per-millisecond ratio. It layers, in order, the cards, the live
 * progress bar, the text, the reminder dots, an empty-slot outline for the cursor and finally the
 * now-line. programmeAt uses the same half-open start-to-stop test as the selection check in
 * onDraw, so a caller can resolve the programme the cursor highlights.
 */
package eu.fenrilio.myplayer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.res.ResourcesCompat
import eu.fenrilio.myplayer.Programme
import eu.fenrilio.myplayer.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * One channel's programme strip in the grid guide: time-proportional programme
 * cards drawn to a shared x-axis (windowStart + pxPerMs), with a now-line and
 * an outline on the programme under the cursor.
 */
class GuideStripView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var windowStart: Long = 0L
    /**
     * bind() never sets this, so another window length must be assigned here directly. It has to
     * equal GuideRulerView's windowMs for the two x-axes to line up.
     */
    var windowMs: Long = 2L * 60L * 60_000L
    var programmes: List<Programme> = emptyList()
    var now: Long = 0L

    /** Selected instant; negative means no cursor. */
    var cursor: Long = -1L
    var emptyText: String? = null
    /**
     * Programme start times that have a reminder set; a card whose start is in this set gets a dot
     * in its top-right corner.
     */
    var reminders: Set<Long> = emptySet()

    /**
     * Start times of programmes offering catch-up. A programme carrying it
     * gets a small "⟲" on its time line.
     */
    var catchup: Set<Long> = emptySet()

    // Sizes are in dp, not px.
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
    }
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14f * resources.displayMetrics.scaledDensity
        typeface = ResourcesCompat.getFont(context, R.font.manrope_semibold)
    }
    private val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11.5f * resources.displayMetrics.scaledDensity
        typeface = ResourcesCompat.getFont(context, R.font.manrope_semibold)
    }
    /**
     * One RectF is shared by the placeholder, every card and the cursor slot, and each use
     * overwrites it with set().
     */
    private val rect = RectF()
    private val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Colours come from the theme's attributes.
    private val cSurface = attrColor(R.attr.mpSurface)
    private val cSurfaceHi = attrColor(R.attr.mpSurfaceHi)
    private val cFocus = attrColor(R.attr.mpFocusFill)
    private val cAccent = attrColor(R.attr.mpAccent)
    private val cOnAccent = attrColor(R.attr.mpOnAccent)
    private val cText = attrColor(R.attr.mpText)
    private val cText2 = attrColor(R.attr.mpText2)
    private val cText3 = attrColor(R.attr.mpText3)
    private val cNow = attrColor(R.attr.mpFun2)
    // Colour of the reminder dot.
    private val cSuccess = attrColor(R.attr.mpSuccess)

    private fun attrColor(attr: Int): Int {
        val tv = TypedValue()
        context.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }

    fun bind(
        programmes: List<Programme>,
        windowStart: Long,
        cursor: Long,
        now: Long,
        emptyText: String?,
        reminders: Set<Long>,
        catchup: Set<Long> = emptySet()
    ) {
        this.programmes = programmes
        this.windowStart = windowStart
        this.cursor = cursor
        this.now = now
        this.emptyText = emptyText
        this.reminders = reminders
        this.catchup = catchup
        invalidate()
    }

    /** Programme airing at [t], or null if none. */
    fun programmeAt(t: Long): Programme? = programmes.firstOrNull { t in it.start until it.stop }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f) return
        val gap = 2f * density
        val radius = 8f * density
        val pad = 8f * density
        val pxPerMs = w / windowMs
        val windowEnd = windowStart + windowMs
        // Any negative cursor, not only -1, turns off both the selection and the cursor slot.
        val cursorMode = cursor >= 0

        // Whether the cursor falls inside any drawn programme.
        var anySelected = false

        // An empty list draws only this placeholder, and the loop below does nothing; the now-line
        // is still drawn on top.
        if (programmes.isEmpty()) {
            // Inset like the programme cards.
            fill.color = cSurface; fill.alpha = 90
            rect.set(gap / 2f, 2f * density, w - gap / 2f, h - 2f * density)
            c.drawRoundRect(rect, radius, radius, fill)
            val t = emptyText ?: context.getString(R.string.guide_no_programme)
            timePaint.color = cText3
            val fitted = TextUtils.ellipsize(
                t, timePaint, w - 2 * pad, TextUtils.TruncateAt.END
            )
            c.drawText(fitted.toString(), pad, h / 2f + timePaint.textSize * 0.35f, timePaint)
        }

        for (p in programmes) {
            // Programmes wholly outside the window are skipped; one that stops exactly at
            // windowStart counts as outside.
            if (p.stop <= windowStart || p.start >= windowEnd) continue
            // Start and stop are clipped to the window, so a programme that began 30 minutes
            // before windowStart gets x0 = 0 rather than a negative x.
            val x0 = (max(p.start, windowStart) - windowStart) * pxPerMs
            val x1 = (min(p.stop, windowEnd) - windowStart) * pxPerMs
            val sel = cursorMode && p.start <= cursor && cursor < p.stop
            val live = now in p.start until p.stop
            val past = p.stop <= now
            // anySelected is set before the width check below, so a selected programme too narrow
            // to draw still suppresses the fallback cursor slot.
            if (sel) anySelected = true

            // Card: focus fill under the cursor, raised surface for the live
            // programme, dimmed once it has ended.
            fill.color = when {
                sel -> cFocus
                live -> cSurfaceHi
                else -> cSurface
            }
            // A selected past programme keeps full opacity, while other ended programmes drop to
            // 120 of 255.
            fill.alpha = if (past && !sel) 120 else 255
            rect.set(x0 + gap / 2f, 2f * density, x1 - gap / 2f, h - 2f * density)
            if (rect.width() < 2f * density) continue
            c.drawRoundRect(rect, radius, radius, fill)
            if (sel) {
                stroke.color = cAccent
                c.drawRoundRect(rect, radius, radius, stroke)
            }
            if (live) {
                // Progress bar along the bottom of the live programme.
                val frac = ((now - p.start).toFloat() / (p.stop - p.start))
                    .coerceIn(0f, 1f)
                // The bar is measured from the programme's real start, not from the clipped card.
                // For a 60-minute programme 15 minutes in, frac is 0.25 and the bar ends a quarter
                // of the full length from the start. Left and right are then clamped to the card,
                // so a clipped start yields a shorter or empty bar.
                val full = (p.stop - p.start) * pxPerMs
                val startX = (p.start - windowStart) * pxPerMs + gap / 2f
                fill.color = if (sel) cOnAccent else cAccent
                fill.alpha = if (sel) 160 else 255
                val left = max(startX, rect.left)
                val right = min(startX + full * frac, rect.right)
                if (right > left) c.drawRoundRect(
                    left, rect.bottom - 3.5f * density, right, rect.bottom - 1f * density,
                    2f * density, 2f * density, fill
                )
            }

            val avail = rect.width() - 2 * pad
            // Text and the reminder dot need more than 20 dp of inner width; narrower cards show
            // only their fill, outline and progress bar.
            if (avail > 20f * density) {
                titlePaint.color = when {
                    sel -> cOnAccent
                    past -> cText3
                    else -> cText
                }
                timePaint.color = if (sel) cOnAccent else cText2
                // Rows at least 48 dp tall put the title at the top and the times at the bottom;
                // shorter rows show only a vertically centred title.
                val twoLines = h >= 48f * density
                val title = TextUtils.ellipsize(
                    p.title, titlePaint, avail, TextUtils.TruncateAt.END
                )
                // The 0.9 and 0.35 factors of the text size shift the baseline so the glyphs sit
                // near the top inset or around the vertical centre.
                val ty = if (twoLines) rect.top + 7f * density + titlePaint.textSize * 0.9f
                else rect.centerY() + titlePaint.textSize * 0.35f
                c.drawText(title, 0, title.length, rect.left + pad, ty, titlePaint)
                if (twoLines) {
                    // Start–stop times, prefixed with ⟲ when catch-up is
                    // available; falls back to the start time alone if it
                    // doesn't fit.
                    var time = "${fmt.format(Date(p.start))} – ${fmt.format(Date(p.stop))}"
                    if (p.start in catchup) time = "⟲ $time"
                    // The full time range is tried first, then the bare start time if more than 40
                    // dp is free; otherwise no time is drawn.
                    if (timePaint.measureText(time) <= avail) {
                        c.drawText(time, rect.left + pad, rect.bottom - 9f * density, timePaint)
                    } else if (avail > 40f * density) {
                        c.drawText(
                            fmt.format(Date(p.start)), rect.left + pad,
                            rect.bottom - 9f * density, timePaint
                        )
                    }
                }
                if (p.start in reminders) {
                    fill.color = if (sel) cOnAccent else cSuccess
                    fill.alpha = 255
                    c.drawCircle(
                        rect.right - 7f * density, rect.top + 7f * density, 3.5f * density, fill
                    )
                }
            }
        }

        // Cursor outside every programme: outline a 30-minute slot at the cursor.
        if (cursorMode && !anySelected && cursor in windowStart until windowEnd) {
            // The slot spans 30 minutes from the cursor and is clipped at the right edge, so a
            // cursor 15 minutes before windowEnd gives half a slot.
            val x0 = (cursor - windowStart) * pxPerMs
            val x1 = min((cursor + 30 * 60_000L - windowStart) * pxPerMs, w)
            stroke.color = cAccent
            rect.set(x0 + gap / 2f, 2f * density, x1 - gap / 2f, h - 2f * density)
            c.drawRoundRect(rect, radius, radius, stroke)
        }

        // Current-time line.
        if (now in windowStart until windowEnd) {
            // The line is drawn last, so this 2 dp-wide line sits above every card.
            val x = (now - windowStart) * pxPerMs
            fill.color = cNow
            fill.alpha = 255
            c.drawRect(x - 1f * density, 0f, x + 1f * density, h, fill)
        }
    }
}
