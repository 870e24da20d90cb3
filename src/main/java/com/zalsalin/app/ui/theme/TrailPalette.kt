package com.zalsalin.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic colors of the active theme. */
data class TrailPalette(
  val background: Color,
  val surface: Color,
  val surfaceHigh: Color,
  val text: Color,
  val textSecondary: Color,
  val border: Color,
  val accent: Color,
  val danger: Color,
  val success: Color,
  val warning: Color,
  val dark: Boolean,
)
