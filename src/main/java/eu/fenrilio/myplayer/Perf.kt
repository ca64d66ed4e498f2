package eu.fenrilio.myplayer

import android.os.SystemClock
import android.view.View

/**
 * Latency meter.
 *
 *  - [start]/[endAfterDraw] — time from a start mark until the view has run its posted work.
 *  - [record] — a measured duration under a label.
 *
 * Keeps the 30 most recent entries, newest first.
 */
object Perf {

    data class Entry(val label: String, val ms: Long, val at: Long = System.currentTimeMillis())

    /**
     * One slot only: a second start before endAfterDraw replaces the first and its timing is lost.
     */
    @Volatile private var pending: Pair<String, Long>? = null
    private val entries = ArrayDeque<Entry>()

    /** Begin timing [label] now (cheap; overwrites any pending start). */
    fun start(label: String) { pending = label to SystemClock.elapsedRealtime() }

    /** Close the pending measurement under its label from a task posted to [view]. */
    fun endAfterDraw(view: View) {
        val p = pending ?: return
        // Cleared before posting, so a repeated endAfterDraw records nothing.
        pending = null
        // Elapsed time is taken when the posted task runs, so it includes waiting in the view's
        // queue; elapsedRealtime ignores wall-clock changes.
        view.post { record(p.first, SystemClock.elapsedRealtime() - p.second) }
    }

    fun record(label: String, ms: Long) {
        synchronized(entries) {
            entries.addFirst(Entry(label, ms))
            // Keeps 30 entries; the oldest drop off the tail.
            while (entries.size > 30) entries.removeLast()
        }
    }

    /**
     * Copied under the lock so callers can iterate while record runs.
     */
    fun snapshot(): List<Entry> = synchronized(entries) { entries.toList() }
}
