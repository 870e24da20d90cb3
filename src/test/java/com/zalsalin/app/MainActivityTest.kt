/*
 * Launches MainActivity signed out and checks that the sign-in title and the Войти button are
 * displayed. The root is then captured with native graphics and written as a PNG under
 * target/screenshots, and the absolute path is printed.
 */
package com.zalsalin.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (J1): MainActivity, signed out, shows sign-in; its first screen is saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class MainActivityTest : AppTest() {
    @Test fun signedOutUserSeesSignIn() {
        rule.onAllNodesWithText("Вход").onFirst().assertIsDisplayed()
        rule.onAllNodesWithText("Войти").onFirst().assertIsDisplayed()
        // absoluteFile resolves against the test's working directory, and mkdirs creates the
        // folder if needed.
        val out = File("target/screenshots/start.png").absoluteFile
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen: $out")
    }
}
