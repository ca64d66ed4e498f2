package eu.fenrilio.myplayer

import java.net.URL

/**
 * Looks the host up through DoH: the activity's own resolver when no DNS
 * mode is set, otherwise a DohDns probe. Returns the IP(s), or null on failure.
 */
internal suspend fun DiagnosticActivity.dohLookup(url: URL): List<String>? = try {
    // An empty dnsMode selects the activity's own resolver; any other value uses DohDns.
    if (Settings.dnsMode == "") dohResolve(url.host) else DohDns.probe(url.host)
} catch (e: Exception) {
    // Any resolver exception collapses to null, the same as a failed lookup.
    null
}
