/*
 * Keeps a Compose online flag in step with ConnectivityManager callbacks.
 */
package com.zalsalin.app.ui.components

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

internal class NetworkOnlineCallback(
    private val online: MutableState<Boolean>,
    private val context: Context,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { online.value = true }
    /**
     * Losing one network re-checks the overall state instead of assuming offline, because another
     * network may still be connected.
     */
    override fun onLost(network: Network) { online.value = currentNetworkOnline(context) }
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // The network counts as online only when it offers internet and is also validated.
        online.value =
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
