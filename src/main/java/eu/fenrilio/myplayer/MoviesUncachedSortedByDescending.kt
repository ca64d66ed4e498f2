/*
 * Orders movies by added, descending, so larger values come first.
 */
package eu.fenrilio.myplayer

class MoviesUncachedSortedByDescending() : java.util.Comparator<Movie> {
    override fun compare(a: Movie?, b: Movie?): Int = compareValues(b!!.added, a!!.added)
}
