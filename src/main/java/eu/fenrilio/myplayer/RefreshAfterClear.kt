package eu.fenrilio.myplayer

import eu.fenrilio.myplayer.ui.AppToast

/**
 * Après le vidage des caches (chaînes, guide, catalogue, DNS) : recharge ce qu'ils
 * contenaient depuis les listes du dernier sync — les chaînes, puis leur guide, puis le
 * catalogue Xtream en tâche de fond.
 */
suspend fun refreshAfterClear(activity: SettingsActivity) {
    val playlists = PortalApi(activity).cached()?.playlists.orEmpty()
    activity.toast(R.string.refreshing)
    val ok = try {
        ChannelRepository.load(playlists, force = true)
    } catch (e: Exception) {
        false
    }
    if (ok) EpgRepository.ensureLoaded(activity)
    CatalogRepository.init(activity)
    CatalogRepository.start(playlists, force = true)
    if (ok) activity.toast(activity.getString(R.string.channels_updated, ChannelRepository.channels.size), AppToast.Kind.SUCCESS)
    else activity.toast(R.string.channels_update_failed, AppToast.Kind.ERROR)
}
