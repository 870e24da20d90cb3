/*
 * Draws a first-run screen where the user picks a vehicle and a surface, then tap the start button
 * to continue. The two choices live as remembered strings in OnboardingScreen and are written only
 * by the two Segmented controls. On every recomposition the pair is mapped through
 * defaultCategoryFor and categoryIdentity, which supply the accent colour, the caption and the
 * category handed to onDone. The Box stacks the route artwork, then a gradient scrim, then the
 * content column, so later children paint over earlier ones. FeatureLine draws one icon, title and
 * subtitle row and is reused for the three feature rows.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.RouteArtwork
import com.zalsalin.app.ui.components.Segmented
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryIdentity
import com.zalsalin.app.ui.theme.defaultCategoryFor

@Composable
fun OnboardingScreen(onDone: (category: String) -> Unit) {
    // vehicle must stay one of the three labels of the first Segmented, since its index is looked
    // up there. It is only ever set from that list, so the lookup never yields -1. remember keeps
    // it across recompositions but not across a configuration change.
    var vehicle by remember { mutableStateOf("Мото") }
    // surface starts on a value that belongs to the non-walking list, matching the initial
    // vehicle. The vehicle handler resets it whenever the vehicle changes.
    var surface by remember { mutableStateOf("Бездорожье") }
    // category and identity are recomputed from vehicle and surface on every recomposition. The
    // accent colours and the value passed to onDone therefore always match the current selection.
    val category = defaultCategoryFor(vehicle, surface)
    val identity = categoryIdentity(category)
    val colors = TrailTheme.palette

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        // The artwork gets no points and a constant seed, so between recompositions only the
        // accent argument changes, following the selected category.
        RouteArtwork(
            points = emptyList(),
            accent = identity.accent,
            modifier = Modifier.fillMaxSize(),
            seed = 42
        )
        // The scrim fades from 35% to 82% to a fully opaque background from top to bottom. This
        // lets the lower text and the selection card read cleanly over the artwork.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colors.background.copy(alpha = 0.35f),
                            colors.background.copy(alpha = 0.82f),
                            colors.background
                        )
                    )
                )
        )

        // The status and navigation bar paddings keep the header and the start button clear of the
        // system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = 16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "TRAIL FOR ALL",
                    color = colors.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 3.sp
                )
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(identity.accent.copy(alpha = 0.16f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // substringBefore("-") turns "3.3.0-internal" into "3.3.0". If the string had
                    // no dash, the whole string would be shown.
                    Text("3.3.0-internal".substringBefore("-"), color = identity.accent, style = MaterialTheme.typography.labelSmall)
                }
            }

            // This weight and the weight of 1 further down split the leftover height 0.7 to 1.
            // Together they push the selection card toward the bottom while keeping the headline
            // above the middle.
            Spacer(Modifier.weight(0.7f))
            Text(
                "Ваш маршрут.\nТвои правила.",
                color = colors.text,
                style = MaterialTheme.typography.displayLarge,
                lineHeight = 46.sp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Записывай реальные треки, находи маршруты сообщества и собирай историю своих выездов.",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(Modifier.height(22.dp))
            // Only the first row follows the selected category's accent; the other two use fixed
            // theme colours.
            FeatureLine(Icons.Rounded.GpsFixed, "GPS-запись в фоне", "Экран можно выключить — трек не потеряется", identity.accent)
            FeatureLine(Icons.Rounded.Cloud, "Маршруты сообщества", "Реальные треки, отметки и сложные участки", TrailColors.blue)
            FeatureLine(Icons.Rounded.SystemUpdate, "Внутренние обновления", "Новые сборки — прямо из приложения", TrailColors.lime)

            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(colors.surface.copy(alpha = 0.94f))
                    .border(1.dp, colors.border, RoundedCornerShape(26.dp))
                    .padding(16.dp)
            ) {
                Text("С чего начинаешь?", color = colors.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
                // The label list is built three times here; the labels, the index lookup and the
                // handler must all use the same list in the same order. In the handler, picking
                // "Пешком" resets surface to "Прогулки" and any other vehicle resets it to
                // "Бездорожье". For example, switching from "Пешком" to "Авто" sets surface to
                // "Бездорожье", which is valid for the new surface list.
                Segmented(
                    labels = listOf("Мото", "Авто", "Пешком"),
                    selectedIndex = listOf("Мото", "Авто", "Пешком").indexOf(vehicle),
                    onSelected = { index ->
                        vehicle = listOf("Мото", "Авто", "Пешком")[index]
                        surface = if (vehicle == "Пешком") "Прогулки" else "Бездорожье"
                    }
                )
                Spacer(Modifier.height(9.dp))
                // The surface options are re-derived from the current vehicle on each
                // recomposition: walking gets two walking options, every other vehicle gets road
                // and off-road.
                val surfaces = if (vehicle == "Пешком") listOf("Прогулки", "Треккинг") else listOf("Дорога", "Бездорожье")
                Segmented(
                    labels = surfaces,
                    selectedIndex = surfaces.indexOf(surface).coerceAtLeast(0),
                    onSelected = { index -> surface = surfaces[index] }
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // RoundedCornerShape(50) is a percentage, so the 7 dp square is clipped to a
                    // circle in the accent colour.
                    Box(modifier = Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(identity.accent))
                    Spacer(Modifier.width(7.dp))
                    // The caption joins the identity's full title and subtitle with a middle dot
                    // and changes with every selection.
                    Text("${identity.fullTitle} · ${identity.subtitle}", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(13.dp))
                // onDone receives the category derived from the selection at the moment of the
                // tap.
                PrimaryButton("Начать", { onDone(category) }, accent = identity.accent)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Продолжая, вы принимаете принцип безопасности: приложение не награждает за скорость и риск.",
                    color = colors.textSecondary.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Draws one feature row: a 38 dp rounded tile tinted with the accent at 14% alpha holds an 18 dp
 * icon in full accent. The title and subtitle are stacked beside it in the theme's primary and
 * secondary text colours.
 */
@Composable
private fun FeatureLine(icon: ImageVector, title: String, subtitle: String, accent: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            // The content description is null because the title text beside the icon already
            // carries the meaning.
            Icon(icon, null, Modifier.size(18.dp), tint = accent)
        }
        Spacer(Modifier.width(11.dp))
        Column {
            Text(title, color = TrailTheme.palette.text, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = TrailTheme.palette.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
