package eu.fenrilio.myplayer

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Raw TCP connect to the first DoH-resolved IP on the given port
 * (null = connected, otherwise the error text).
 */
internal suspend fun tcpProbeDoh(doh: List<String>, port: Int): String? {
    return try {
        // An empty list makes first() throw, which is reported as error text; connecting times out
        // after 5 seconds.
        Socket().use { it.connect(InetSocketAddress(doh.first(), port), 5_000) }
        null
    } catch (e: Exception) {
        PlaylistLoader.describe(e)
    }
}
