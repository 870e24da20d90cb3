/*
 * Tests the update check and download through UpdateManager and ApiClient against ApiServer, which
 * serves a release folder made in a temporary directory or no release at all. check must come
 * first, because download takes the info it returns. The tests then alter the served APK to show
 * that a bad checksum or size is refused and that no partial file is left behind.
 */
package com.zalsalin.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.api.ApiServer

/** The update job (J13) through UpdateManager and ApiClient against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var server: ApiServer? = null

    @After fun stop() { server?.stop() }

    /**
     * A server per call, built for the given release folder; stop closes it after each test.
     */
    private fun updates(release: File?): UpdateManager {
        server = ApiServer(releaseDir = release).start()
        return UpdateManager(context, ApiClient(LocalStore(context)))
    }

    private fun release(): File = tmp.newFolder("release").apply {
        File(this, "release.json").writeText("""{"versionCode":305,"versionName":"3.4.0","releaseNotes":["Быстрее карта"]}""")
        // The APK is 200000 bytes, each byte being its index truncated to a byte.
        File(this, "app.apk").writeBytes(ByteArray(200_000) { it.toByte() })
    }

    @Test fun newerReleaseIsFoundAndDownloaded() = runBlocking {
        val dir = release()
        val updates = updates(dir)
        val info = updates.check().getOrThrow()!!
        assertEquals(305, info.versionCode)
        var progress = 0f
        // The progress callback's first argument must reach exactly 1 by the end, and the file
        // must match the served APK byte for byte.
        val file = updates.download(info) { p, _, _ -> progress = p }.getOrThrow()
        assertArrayEquals(File(dir, "app.apk").readBytes(), file.readBytes())
        assertEquals(1f, progress)
    }

    @Test fun corruptedOrShortDownloadIsRefused() = runBlocking {
        val dir = release()
        val updates = updates(dir)
        val info = updates.check().getOrThrow()!!
        val apk = File(dir, "app.apk")
        // Byte 100 holds 100, and it is changed to 7, so the size stays the same and only the
        // checksum differs.
        apk.writeBytes(apk.readBytes().also { it[100] = 7 })
        assertEquals("SHA-256 не совпал — файл повреждён", updates.download(info) { _, _, _ -> }.exceptionOrNull()?.message)
        // The APK is cut to its first 1000 bytes.
        apk.writeBytes(apk.readBytes().copyOf(1000))
        assertEquals("Размер APK не совпал", updates.download(info.copy(sha256 = "")) { _, _, _ -> }.exceptionOrNull()?.message)
        // Neither refused download leaves a file in the updates folder, which is under external
        // files when present and filesDir otherwise.
        assertEquals(0, File(context.getExternalFilesDir(null) ?: context.filesDir, "updates").listFiles()?.size ?: 0)
    }

    @Test fun noReleaseMeansNoUpdate() = runBlocking {
        // With no release folder served, check succeeds with null rather than failing.
        assertNull(updates(null).check().getOrThrow())
    }
}
