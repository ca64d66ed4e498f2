/*
 * Wraps either a Movie or a Series in one sealed type, so the adapter can keep both in a single
 * list and read their key, name, poster, year, rating and sort time the same way. Each getter
 * forwards to the wrapped object. Data-class equality compares that object, and the adapter's diff
 * relies on this equality to spot changed rows.
 */
package eu.fenrilio.myplayer

/** sealed row for the recycler — keeps raw types, single adapter */
sealed class VodEntry {
    abstract val key: String
    abstract val name: String
    abstract val poster: String?
    abstract val year: String?
    abstract val rating: Float
    abstract val sortTime: Long

    data class M(val movie: Movie) : VodEntry() {
        override val key get() = movie.key
        override val name get() = movie.name
        override val poster get() = movie.icon
        override val year get() = movie.year
        override val rating get() = movie.rating
        /**
         * For a movie, sortTime is its added value.
         */
        override val sortTime get() = movie.added
    }

    data class S(val series: Series) : VodEntry() {
        override val key get() = series.key
        override val name get() = series.name
        override val poster get() = series.cover
        override val year get() = series.year
        override val rating get() = series.rating
        /**
         * For a series, sortTime is its lastModified value.
         */
        override val sortTime get() = series.lastModified
    }
}
