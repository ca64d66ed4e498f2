package eu.fenrilio.myplayer

import kotlin.ranges.coerceIn

/** Une émission. */
data class Programme(val start: Long, val stop: Long, val title: String, val desc: String?) {
    /** Progression (0..100) à l'instant [now], bornée. */
    fun progressAt(now: Long): Int =
        if (stop > start) (((now - start) * 100) / (stop - start)).toInt().coerceIn(0, 100) else 0
}
