/*
 * Checks offline tile loading: OsmTileLoader returns a PNG written under the app's cache
 * directory, while a neighbouring tile with no file gives null.
 */
package com.zalsalin.app.ui.components

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OsmTileLoaderTest {
    @Test
    fun offlineServesOnlyCachedTiles() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // This is the file the loader must read for TileKey(12, 2476, 1280).
        val cached = File(context.cacheDir, "tiles/12/2476/1280.png").apply { parentFile!!.mkdirs() }
        cached.outputStream().use { Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val loader = OsmTileLoader(context)

        assertEquals(256, loader.load(TileKey(12, 2476, 1280), online = false)?.width)
        // Only x differs, so no cached file exists for this key.
        assertNull(loader.load(TileKey(12, 2477, 1280), online = false))
    }
}
