/*
 * Fetches each playlist's Xtream account off the main thread and turns it into a localized summary
 * string. The string is stored in accounts by playlist id, and the rows are refreshed only while
 * the "info" tab is open.
 */
package eu.fenrilio.myplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Info Xtream d'une playlist (sur IO). */
private suspend fun SettingsActivity.accountInfo(p: Playlist): String = withContext(Dispatchers.IO) {
    try {
        // A null account yields the "unknown" text instead of an error.
        val acc = PlaylistLoader.xtreamAccount(p) ?: return@withContext s(R.string.val_unknown)
        val st = when (acc.status.lowercase()) {
            "active" -> s(R.string.info_pl_active)
            "banned" -> s(R.string.status_banned)
            "expired" -> s(R.string.status_expired)
            "disabled" -> s(R.string.status_banned)
            else -> acc.status
        }
        // expiresAt is in seconds and is multiplied by 1000 for Date; zero or below is shown as
        // lifetime.
        val exp = if (acc.expiresAt > 0) SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            .format(Date(acc.expiresAt * 1000)) else s(R.string.info_lifetime)
        getString(R.string.info_pl_xtream, st, exp, acc.activeConnections, acc.maxConnections)
    } catch (e: Exception) {
        // Any exception becomes readable text, so the row shows the failure.
        PlaylistLoader.describe(e)
    }
}

/** Charge les comptes Xtream un par un et notifie seulement si l'onglet ouvert est « info ». */
suspend fun SettingsActivity.loadAccounts(list: List<Playlist>) {
    for (p in list) {
        accounts[p.id] = accountInfo(p)
        if (current.id == "info") rowAdapter.notifyDataSetChanged()
    }
}
