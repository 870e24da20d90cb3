/*
 * Unregisters the network callback when the Compose effect is disposed. A null manager does
 * nothing, and runCatching swallows any exception from unregistering.
 */
package com.zalsalin.app.ui.components

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class NetworkCallbackDisposer(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager?,
    private val callback: NetworkOnlineCallback,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { manager?.unregisterNetworkCallback(callback) }
    }
}
