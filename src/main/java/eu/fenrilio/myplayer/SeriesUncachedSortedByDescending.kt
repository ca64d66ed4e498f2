/*
 * Orders series by lastModified, descending, so larger values come first.
 */
package eu.fenrilio.myplayer

class SeriesUncachedSortedByDescending() : java.util.Comparator<Series> {
    override fun compare(a: Series?, b: Series?): Int = compareValues(b!!.lastModified, a!!.lastModified)
}
