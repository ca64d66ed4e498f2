package eu.fenrilio.myplayer

import java.util.concurrent.CancellationException

suspend fun CatalogRepository.start(playlists: List<Playlist>, force: Boolean) {
    // Any other exception from load is discarded, so callers never see a failure; a
    // cancellation still reaches the caller.
    try { load(playlists, force) } catch (e: CancellationException) { throw e } catch (e: Exception) { }
}
