package eu.fenrilio.myplayer

/** Grouping des éléments de la liste par leur propre valeur (clé = élément). */
class ChannelsActivityRenderGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Each element is its own key, so equal strings fall into one group.
     */
    override fun keyOf(element: String): String = element
}
