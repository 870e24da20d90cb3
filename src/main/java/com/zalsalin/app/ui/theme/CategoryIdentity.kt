/*
 * Immutable bundle of text labels and one accent color describing a single category.
 */
package com.zalsalin.app.ui.theme

import androidx.compose.ui.graphics.Color

data class CategoryIdentity(
  val code: String,
  val transport: String,
  val terrain: String,
  val fullTitle: String,
  val subtitle: String,
  val accent: Color,
)
