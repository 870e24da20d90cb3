/*
 * Builds the app's Compose theme: a trail palette picked by light or dark mode, a Material color
 * scheme filled from that palette, and shared typography and shapes. ZalsaLinTheme provides the
 * palette through LocalTrailPalette and wraps content in MaterialTheme, so descendants can read
 * both the custom palette and the standard Material values. It also holds a fixed table of six
 * travel categories with lookups that map a category code to its accent, transport and terrain, or
 * pick a code from a transport and terrain pair.
 */
package com.zalsalin.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalsalin.app.R

/**
 * Fallback for readers outside ZalsaLinTheme. It repeats the dark palette with the orange accent,
 * so keep it in step with the dark branch below. A static local recomposes the whole subtree when
 * its value changes.
 */
val LocalTrailPalette = staticCompositionLocalOf<TrailPalette> {
    TrailPalette(
        background = TrailColors.ink,
        surface = TrailColors.Surface,
        surfaceHigh = TrailColors.SurfaceHigh,
        text = TrailColors.Text,
        textSecondary = TrailColors.TextSecondary,
        border = TrailColors.Border,
        accent = TrailColors.orange,
        danger = TrailColors.Danger,
        success = TrailColors.Success,
        warning = TrailColors.amber,
        dark = true,
    )
}

/**
 * Order matters: categoryIdentity falls back to index 1, so reordering this list changes the
 * fallback for unknown codes. The Russian transport and terrain strings are compared by exact
 * equality in categoriesForTransport and defaultCategoryFor, so any spelling change must be made
 * in both places.
 */
val categories: List<CategoryIdentity> = listOf(
    CategoryIdentity("moto_road", "Мото", "Дорога", "Мото · Дорога", "Асфальт, серпантины, дальняк", TrailColors.orange),
    CategoryIdentity("moto_offroad", "Мото", "Бездорожье", "Мото · Бездорожье", "Грязь, колея, брод", TrailColors.lime),
    CategoryIdentity("auto_road", "Авто", "Дорога", "Авто · Дорога", "Путешествия и трассы", TrailColors.blue),
    CategoryIdentity("auto_offroad", "Авто", "Бездорожье", "Авто · Бездорожье", "4×4, песок, снег", TrailColors.amber),
    CategoryIdentity("hike_walk", "Пешком", "Прогулки", "Пешком · Прогулки", "Парки, тропы, город", TrailColors.mint),
    CategoryIdentity("hike_trek", "Пешком", "Треккинг", "Пешком · Треккинг", "Горы и автономка", TrailColors.lavender),
)

/**
 * All five weights point at the same variable font resource, and the family picks that file for
 * each requested weight.
 */
private val Onest = FontFamily(
    Font(R.font.onest_variable, FontWeight.Normal),
    Font(R.font.onest_variable, FontWeight.Medium),
    Font(R.font.onest_variable, FontWeight.SemiBold),
    Font(R.font.onest_variable, FontWeight.Bold),
    Font(R.font.onest_variable, FontWeight.ExtraBold),
)

/**
 * The three display styles go through numeric() for tabular figures. The remaining styles set
 * explicit line heights, and the headline styles tighten letter spacing.
 */
val TrailTypography = Typography(
    displayLarge = numeric(44, FontWeight.ExtraBold),
    displayMedium = numeric(36, FontWeight.Bold),
    displaySmall = numeric(30, FontWeight.Bold),
    headlineLarge = TextStyle(fontFamily = Onest, fontWeight = FontWeight.Bold, fontSize = 30.sp, lineHeight = 34.sp, letterSpacing = (-0.6).sp),
    headlineMedium = TextStyle(fontFamily = Onest, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 30.sp, letterSpacing = (-0.4).sp),
    headlineSmall = TextStyle(fontFamily = Onest, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 27.sp),
    titleLarge = TextStyle(fontFamily = Onest, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 25.sp),
    titleMedium = TextStyle(fontFamily = Onest, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontFamily = Onest, fontWeight = FontWeight.Medium, fontSize = 15.sp, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontFamily = Onest, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontFamily = Onest, fontWeight = FontWeight.Normal, fontSize = 14.5.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontFamily = Onest, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontFamily = Onest, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = 0.1.sp),
    labelMedium = TextStyle(fontFamily = Onest, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.3.sp),
    labelSmall = TextStyle(fontFamily = Onest, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 14.sp, letterSpacing = 0.4.sp),
)

/**
 * Corner radii rise from 8 dp for extraSmall to 30 dp for extraLarge, and MaterialTheme hands them
 * to components by size slot.
 */
val TrailShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp),
)

// Unknown codes fall back to the second category (moto_offroad).
fun categoryIdentity(code: String) = categories.firstOrNull { it.code == code } ?: categories[1]
/**
 * These three helpers all resolve through categoryIdentity, so an unknown code returns
 * moto_offroad's values; for example, categoryAccent on an unmatched code gives TrailColors.lime.
 */
fun categoryAccent(code: String) = categoryIdentity(code).accent
fun transportFor(code: String) = categoryIdentity(code).transport
fun terrainFor(code: String) = categoryIdentity(code).terrain

/**
 * Keeps table order, so "Авто" yields auto_road then auto_offroad. A transport with no match
 * yields an empty list.
 */
fun categoriesForTransport(transport: String) = categories.filter { it.transport == transport }

/**
 * Branch order decides the result: transport is checked before terrain, so ("Мото", "Треккинг")
 * gives moto_road. Within a transport, only "Бездорожье" selects the offroad code. For any other
 * transport, only terrain "Треккинг" gives hike_trek and everything else falls to hike_walk.
 */
fun defaultCategoryFor(transport: String, terrain: String): String = when {
    transport == "Мото" && terrain == "Бездорожье" -> "moto_offroad"
    transport == "Мото" -> "moto_road"
    transport == "Авто" && terrain == "Бездорожье" -> "auto_offroad"
    transport == "Авто" -> "auto_road"
    terrain == "Треккинг" -> "hike_trek"
    else -> "hike_walk"
}

/**
 * Line height is 1.05 times the size, so 44 gives 46.2 sp. The "tnum" feature makes digits equal
 * width, so changing numbers do not shift their neighbours.
 */
private fun numeric(size: Int, weight: FontWeight = FontWeight.Bold) = TextStyle(
    fontFamily = Onest,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = (size * 1.05f).sp,
    letterSpacing = (-0.5).sp,
    fontFeatureSettings = "tnum",
)

/**
 * darkTheme follows the system setting unless a caller passes it. accent replaces the palette
 * accent and the Material primary in both modes.
 */
@Composable
fun ZalsaLinTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    accent: Color = TrailColors.orange,
    content: @Composable () -> Unit,
) {
    // Only accent comes from the parameters. The dark branch mirrors the LocalTrailPalette
    // default, and the light branch uses its own fixed danger, success and warning colors.
    val palette = if (darkTheme) TrailPalette(
        background = TrailColors.ink,
        surface = TrailColors.Surface,
        surfaceHigh = TrailColors.SurfaceHigh,
        text = TrailColors.Text,
        textSecondary = TrailColors.TextSecondary,
        border = TrailColors.Border,
        accent = accent,
        danger = TrailColors.Danger,
        success = TrailColors.Success,
        warning = TrailColors.amber,
        dark = true,
    ) else TrailPalette(
        background = TrailColors.DaylightBg,
        surface = TrailColors.DaylightSurface,
        surfaceHigh = TrailColors.DaylightSurfaceHigh,
        text = TrailColors.DaylightText,
        textSecondary = TrailColors.DaylightTextSecondary,
        border = TrailColors.DaylightBorder,
        accent = accent,
        danger = Color(0xFFD32F3A),
        success = Color(0xFF0E8A63),
        warning = Color(0xFF9A6400),
        dark = false,
    )

    // Every scheme slot is copied from the palette, so Material components and palette readers
    // show the same colors. onPrimary differs by mode: ink on the dark accent, white on the light
    // one.
    val scheme = if (darkTheme) darkColorScheme(
        primary = accent,
        onPrimary = TrailColors.ink,
        background = palette.background,
        onBackground = palette.text,
        surface = palette.surface,
        onSurface = palette.text,
        surfaceVariant = palette.surfaceHigh,
        onSurfaceVariant = palette.textSecondary,
        error = palette.danger,
        onError = Color.White,
        outline = palette.border,
    ) else lightColorScheme(
        primary = accent,
        onPrimary = Color.White,
        background = palette.background,
        onBackground = palette.text,
        surface = palette.surface,
        onSurface = palette.text,
        surfaceVariant = palette.surfaceHigh,
        onSurfaceVariant = palette.textSecondary,
        error = palette.danger,
        onError = Color.White,
        outline = palette.border,
    )

    // The provider wraps MaterialTheme, so content sees both the palette and the scheme. A nested
    // ZalsaLinTheme overrides the palette only for its own subtree.
    CompositionLocalProvider(LocalTrailPalette provides palette) {
        MaterialTheme(
            colorScheme = scheme,
            typography = TrailTypography,
            shapes = TrailShapes,
            content = content,
        )
    }
}
