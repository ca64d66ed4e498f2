/*
 * Clears Coil's disk cache on the IO dispatcher, ignoring failures. It then clears the memory
 * cache and shows a success toast.
 */
package eu.fenrilio.myplayer

import coil.Coil
import eu.fenrilio.myplayer.ui.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Vide le cache disque et mémoire des affiches Coil. */
suspend fun SettingsActivity.clearImageCache() {
    withContext(Dispatchers.IO) {
        try { Coil.imageLoader(this@clearImageCache).diskCache?.clear() } catch (_: Exception) {}
    }
    Coil.imageLoader(this).memoryCache?.clear()
    toast(R.string.cache_cleared, AppToast.Kind.SUCCESS)
}
