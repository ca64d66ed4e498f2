package eu.fenrilio.myplayer

import eu.fenrilio.myplayer.ui.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Charge la catégorie VOD hors du thread UI puis l'affiche, si la liste demandée est toujours d'actualité. */
internal suspend fun ChannelsActivity.showVodCategoryResult(
    gen: Int,
    cat: String,
    keepFocus: Boolean,
    sec: String,
    sort: String,
) {
    val list = withContext(Dispatchers.Default) {
        try {
            if (sec == "movies") CatalogRepository.movies(cat, sort) else CatalogRepository.seriesList(cat, sort)
        } catch (e: Exception) { null }
    }
    // A newer request changed listGen, or the activity is closing: this stale result is dropped
    // without a toast or render.
    if (gen != listGen || isFinishing) return
    if (list == null) toast(getString(R.string.status_error, getString(R.string.diag_error)), AppToast.Kind.ERROR)
    // The last flag is true only when section, category and sort match the previous render.
    renderVodList(cat, list ?: emptyList(), keepFocus, lastRenderedKey == "$sec|$cat|$sort")
    lastRenderedKey = "$sec|$cat|$sort"
}
