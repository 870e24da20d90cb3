/*
 * Reads the current TrailPalette from LocalTrailPalette; callable only from composable functions.
 */
package com.zalsalin.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object TrailTheme {
  val palette: TrailPalette
    @Composable @ReadOnlyComposable get() = LocalTrailPalette.current
}
