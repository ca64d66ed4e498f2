package eu.fenrilio.myplayer

/** The update info reported by UpdateManager, or null on failure. */
suspend fun DiagnosticActivity.portalUpdate(): AppUpdate? = try {
    UpdateManager.check(this)
} catch (e: Exception) {
    // A failed check reads the same as a null result.
    null
}
