/*
 * Serves map tiles as bitmaps through a disk cache: load downloads a tile only when its file is
 * missing and the caller passes online, then decodes whatever the cache holds.
 * currentNetworkOnline can supply that online flag from the system's connectivity state.
 */
package com.zalsalin.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OpenStreetMap tiles, kept on disk under the app's cache dir. Online, a tile missing from the
 * cache is fetched and stored; offline, only the cache answers.
 */
internal class OsmTileLoader(context: Context) {
    private val dir = File(context.cacheDir, "tiles")

    suspend fun load(key: TileKey, online: Boolean): Bitmap? = withContext(Dispatchers.IO) {
        // The key's text names both the cache file and the URL path, so a key containing slashes
        // lands in subfolders; that is why the parent dirs are created before writing.
        val file = File(dir, "$key.png")
        // Any failure in the download or the write is swallowed by runCatching, and the method
        // falls back to the cache check below.
        if (!file.exists() && online) runCatching {
            val conn = URL("https://tile.openstreetmap.org/$key.png").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            // The tile usage policy asks for an identifying User-Agent.
            conn.setRequestProperty("User-Agent", "ZalsaLin/3.3 (com.zalsalin.app)")
            val bytes = conn.inputStream.use { it.readBytes() }
            // Written aside and renamed, so a broken download never stands in the cache.
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".part").apply { writeBytes(bytes) }
            tmp.renameTo(file)
        }
        // Null when nothing is cached; a cached file that can't be decoded also gives null from
        // decodeStream.
        if (file.exists()) file.inputStream().use(BitmapFactory::decodeStream) else null
    }
}

/** Online means an active network that has internet access and has been validated. */
internal fun currentNetworkOnline(context: Context): Boolean {
    // Without a ConnectivityManager the device counts as online; no active network or no
    // capabilities counts as offline.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return true
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
