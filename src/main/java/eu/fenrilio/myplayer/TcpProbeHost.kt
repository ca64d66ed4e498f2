/*
 * Tries a raw TCP connection to the URL's host and port, waiting up to five seconds; null means it
 * connected.
 */
package eu.fenrilio.myplayer

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/**
 * Raw TCP connect error (null = connected).
 */
internal suspend fun tcpProbeHost(url: URL, port: Int): String? {
    return try {
        Socket().use { it.connect(InetSocketAddress(url.host, port), 5_000) }
        null
    } catch (e: Exception) {
        PlaylistLoader.describe(e)
    }
}
