/*
 * Orders VOD entries by name using the supplied string comparator.
 */
package eu.fenrilio.myplayer

class CatalogRepositorySortedCompareBy(private val comparator: java.util.Comparator<String>) : java.util.Comparator<VodEntry> {
    override fun compare(a: VodEntry?, b: VodEntry?): Int = comparator.compare(a!!.name, b!!.name)
}
