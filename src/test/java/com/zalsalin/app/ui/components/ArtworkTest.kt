/*
 * Renders RouteArtwork with an empty point list at zero width inside a 100 dp box in MainActivity
 * and captures the result, so reaching the assertion means composing and drawing did not throw.
 */
package com.zalsalin.app.ui.components

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import com.zalsalin.app.MainActivity
import com.zalsalin.app.ui.theme.ZalsaLinTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives Robolectric real rendering, which captureToImage needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtworkTest {
    /**
     * The test replaces this activity's content with setContent.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun artworkOfZeroWidthIsDrawn() {
        // A card's artwork before it is measured or while collapsed: the grid and the ridges get no step.
        rule.activity.setContent { ZalsaLinTheme { Box(Modifier.size(100.dp)) { RouteArtwork(emptyList(), Color.Red, Modifier.width(0.dp).height(50.dp)) } } }
        // Capturing forces the artwork to be drawn, not only composed.
        val image = rule.onRoot().captureToImage()
        assertEquals(image.width, image.height)
    }
}
