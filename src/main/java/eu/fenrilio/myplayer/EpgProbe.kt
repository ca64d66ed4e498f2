package eu.fenrilio.myplayer

/** HTTP status of the EPG URL (HEAD, then GET on >= 400), or the error text. */
internal suspend fun DiagnosticActivity.epgProbe(host: String?, url: String): Any {
    return try {
        // In default DNS mode a null host throws here and is reported as text.
        if (Settings.dnsMode == "") dns(host!!)
        var code = http(url, "HEAD")
        if (code >= 400) code = http(url, "GET")
        code
    } catch (e: Exception) {
        PlaylistLoader.describe(e)
    }
}
