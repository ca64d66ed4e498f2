/*
 * Checks a portal by sending a GET to its health endpoint on the IO dispatcher. It then shows a
 * success toast, or an error toast carrying the failure text.
 */
package eu.fenrilio.myplayer

import eu.fenrilio.myplayer.ui.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Test du portail : `GET /api/v1/health`, null si HTTP 200, sinon le message d'erreur. */
suspend fun SettingsActivity.testPortal(url: String) {
    val r = withContext(Dispatchers.IO) {
        try {
            Net.client(6000L, 6000L).newCall(Request.Builder().url(url.trimEnd('/') + "/api/v1/health").build()).execute().use {
                if (it.code == 200) null else "HTTP ${it.code}"
            }
        } catch (e: Exception) {
            // An exception without a message falls back to its class name, e.g.
            // "UnknownHostException".
            e.message ?: e.javaClass.simpleName
        }
    }
    if (r == null) toast(R.string.portal_test_ok, AppToast.Kind.SUCCESS)
    else toast(getString(R.string.portal_test_ko, r), AppToast.Kind.ERROR)
}
