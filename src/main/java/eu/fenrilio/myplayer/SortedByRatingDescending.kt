/*
 * Orders VOD entries by rating, highest first, by swapping compareValues arguments.
 */
package eu.fenrilio.myplayer

class SortedByRatingDescending() : java.util.Comparator<VodEntry> {
    override fun compare(a: VodEntry?, b: VodEntry?): Int = compareValues(b!!.rating, a!!.rating)
}
