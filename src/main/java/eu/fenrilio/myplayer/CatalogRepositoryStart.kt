/*
 * Runs load for the playlists, catching and discarding any Exception it throws.
 */
package eu.fenrilio.myplayer

suspend fun CatalogRepository.start(playlists: List<Playlist>, force: Boolean) {
    try { load(playlists, force) } catch (e: Exception) { }
}
