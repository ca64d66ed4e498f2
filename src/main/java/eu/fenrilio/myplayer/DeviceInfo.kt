/*
 * Carries one device's identity, license state, portal and display text, and playlists; canPlay
 * decides playback from status alone.
 */
package eu.fenrilio.myplayer

/**
 * Trial and expiry dates are plain strings and never affect canPlay; the status must exactly match
 * lowercase "trial" or "active".
 */
data class DeviceInfo(
    val mac: String,
    val deviceKey: String,
    val status: String,
    val licenseType: String?,
    val trialEndsAt: String?,
    val expiresAt: String?,
    val portalUrl: String,
    val appName: String,
    val message: String?,
    val playlists: List<Playlist>,
    val hasPin: Boolean = false,
    val maxPlaylists: Int = 10,
    val welcome: String? = null,
    val support: String? = null,
    val notice: String? = null
) {
    /** True if the device can currently play (trial OR active). */
    val canPlay: Boolean get() = status == "trial" || status == "active"
}
