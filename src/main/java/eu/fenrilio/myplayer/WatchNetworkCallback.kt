package eu.fenrilio.myplayer

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// onAvailable can fire before the network is usable; onCapabilitiesChanged on the same
// callback fires again once the network has been validated.
class WatchNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = CatalogRepository.onNetworkAvailable()
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // Only a validated network triggers this, but onAvailable also calls it, so it can run
        // twice per network.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) CatalogRepository.onNetworkAvailable()
    }
}
