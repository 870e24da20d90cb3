package com.zalsalin.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Base colors for the dark and daylight schemes, shared status colors and category accents. */
object TrailColors {
  // Dark
  val ink = Color(0xFF0B0F14)
  /**
   * Values are 0xAARRGGBB longs; the leading FF makes every color fully opaque.
   */
  val Surface = Color(0xFF151C25)
  val SurfaceHigh = Color(0xFF1D2732)
  val Text = Color(0xFFF7F9FC)
  val TextSecondary = Color(0xFFAAB5C2)
  val Border = Color(0xFF2B3541)
  // Daylight
  val DaylightBg = Color(0xFFF3F6F8)
  val DaylightSurface = Color(0xFFFFFFFF)
  val DaylightSurfaceHigh = Color(0xFFE7EDF2)
  /**
   * Same value as ink, so daylight text reuses the dark background color.
   */
  val DaylightText = Color(0xFF0B0F14)
  val DaylightTextSecondary = Color(0xFF46525F)
  val DaylightBorder = Color(0xFFC7D2DD)
  // Shared accent and status
  val orange = Color(0xFFFF6747)
  val amber = Color(0xFFF1B74B)
  val Success = Color(0xFF61D6A5)
  val Danger = Color(0xFFFF454F)
  // Category accents
  val lime = Color(0xFFB9E85A)
  val blue = Color(0xFF58C7EE)
  val mint = Color(0xFF65DDB4)
  val lavender = Color(0xFFAD9BFF)
}
