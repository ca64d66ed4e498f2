/*
 * Adds a suspending CatalogRepository extension that returns seriesInfo's nullable result
 * unchanged.
 */
package eu.fenrilio.myplayer

suspend fun CatalogRepository.fetchSeriesInfo(series: Series): SeriesInfo? = seriesInfo(series)
