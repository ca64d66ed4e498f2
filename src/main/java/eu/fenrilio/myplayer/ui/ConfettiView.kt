package eu.fenrilio.myplayer.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.random.Random

/**
 * Confetti burst: colored rectangles and circles fall with gravity + a mild horizontal push,
 * rotate, and fade out. Driven by a single ValueAnimator; the view stays GONE (and draws nothing)
 * except while a burst is running.
 */
class ConfettiView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    private class Particle(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,   // px/s
        var rot: Float, val vr: Float,  // degrees, deg/s
        val color: Int,
        val w: Float, val h: Float,     // px
        val circle: Boolean
    )

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val parts = ArrayList<Particle>()
    private var anim: ValueAnimator? = null
    private val density = resources.displayMetrics.density

    init { visibility = GONE }

    /** Fires the particles from the top edge. If the view isn't laid out yet, retries on post. */
    fun burst(colors: IntArray, count: Int = 48, durationMs: Long = 1400) {
        // Spawn positions depend on width, which is 0 before layout, so the burst is retried after
        // posting. A GONE view is never laid out, so it turns INVISIBLE (laid out, not drawn) first.
        if (width == 0) { visibility = INVISIBLE; post { burst(colors, count, durationMs) }; return }
        // Cancelling also runs the old animator's onAnimationEnd, which clears parts and sets
        // GONE. It must run before the new particles and VISIBLE are set.
        anim?.cancel()
        parts.clear()
        val rnd = Random(System.nanoTime())
        val w = width.toFloat()

        repeat(count) {
            val x = rnd.nextFloat() * w
            // Particles start 20 to 100 dp above the top edge, so they fall into view.
            val y = -20f * density - rnd.nextFloat() * 80f * density
            // Horizontal speed is within ±130 dp/s, downward speed is 250 to 600 dp/s, and spin is
            // within ±360 deg/s.
            val vx = (rnd.nextFloat() - 0.5f) * 260f * density
            val vy = (250f + rnd.nextFloat() * 350f) * density
            val rot = rnd.nextFloat() * 360f
            val vr = (rnd.nextFloat() - 0.5f) * 720f
            // colors must not be empty, because nextInt(0) throws.
            val color = colors[rnd.nextInt(colors.size)]
            val pw = (6f + rnd.nextFloat() * 6f) * density
            val ph = (10f + rnd.nextFloat() * 8f) * density
            // About one particle in four is a circle.
            parts += Particle(x, y, vx, vy, rot, vr, color, pw, ph, rnd.nextInt(4) == 0)
        }

        visibility = VISIBLE
        alpha = 1f

        // Each burst has a fresh last, so a new animator's play time starts from 0.
        var last = 0L
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener {
                val t = it.currentPlayTime
                // The step is capped at 50 ms, so a long frame gap doesn't make particles jump. A
                // 120 ms gap is stepped as 0.05 s.
                val dt = (t - last).coerceAtMost(50L) / 1000f
                last = t
                step(dt)
                // Fade out over the last ~30% of the burst
                val f = it.animatedFraction
                // At f = 0.85, alpha is 1 − 0.15 / 0.3 = 0.5.
                if (f > 0.7f) alpha = 1f - (f - 0.7f) / 0.3f
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    visibility = GONE
                    parts.clear()
                }
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
            start()
        }
    }

    private fun step(dt: Float) {
        for (p in parts) {
            p.vy += 900f * density * dt   // gravity
            // Drag is applied per frame, not per second, so its strength depends on frame rate.
            p.vx *= 0.995f                // slight drag
            p.x += p.vx * dt
            p.y += p.vy * dt
            p.rot += p.vr * dt
        }
    }

    override fun onDraw(canvas: Canvas) {
        for (p in parts) {
            paint.color = p.color
            canvas.save()
            // The canvas rotates around the particle's centre, and save/restore keeps rotations
            // from adding up across particles.
            canvas.rotate(p.rot, p.x, p.y)
            if (p.circle) {
                canvas.drawCircle(p.x, p.y, p.w / 2, paint)
            } else {
                rect.set(p.x - p.w / 2, p.y - p.h / 2, p.x + p.w / 2, p.y + p.h / 2)
                canvas.drawRoundRect(rect, 2 * density, 2 * density, paint)
            }
            canvas.restore()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling ends the animation, which hides the view and drops its particles.
        anim?.cancel()
        super.onDetachedFromWindow()
    }
}
