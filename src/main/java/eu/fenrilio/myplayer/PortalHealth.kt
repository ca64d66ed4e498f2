package eu.fenrilio.myplayer

/** Portal health probe: status of /api/v1/health, or the error text. */
private suspend fun DiagnosticActivity.portalHealth(base: String): Any {
    return try {
        // A trailing slash on base produces a double slash in the path.
        http("$base/api/v1/health", "GET")
    } catch (e: Exception) {
        PlaylistLoader.describe(e)
    }
}
