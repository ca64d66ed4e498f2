/*
 * Orders VOD entries by sortTime, descending, so larger values come first.
 */
package eu.fenrilio.myplayer

class SortedBySortTimeDescending() : java.util.Comparator<VodEntry> {
    override fun compare(a: VodEntry?, b: VodEntry?): Int = compareValues(b!!.sortTime, a!!.sortTime)
}
