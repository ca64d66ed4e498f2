package eu.fenrilio.myplayer

/**
 * Suspends, so call it from a coroutine; callers must handle a null SeriesInfo.
 */
suspend fun loadSeriesInfo(series: Series): SeriesInfo? = CatalogRepository.seriesInfo(series)
