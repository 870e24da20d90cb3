/*
 * Builds the shared Compose widgets the screens are made from, all coloured through
 * TrailTheme.palette and the category identities. Filled surfaces pick their text colour with
 * onColor: above a luminance of 0.18 it switches to the ink colour, so labels stay readable on
 * light accents. GlassCard is the base container that CategoryGridItem, RouteCard and the update
 * and recording banners build on. ButtonBody lays out the spinner or icon and the label for both
 * button styles. None of the widgets holds state; selection, loading and visibility come from
 * parameters, and every action goes back through callbacks.
 */
package com.zalsalin.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalsalin.app.data.Achievement
import com.zalsalin.app.data.RecordingState
import com.zalsalin.app.data.Track
import com.zalsalin.app.data.UpdateInfo
import com.zalsalin.app.data.formatDistance
import com.zalsalin.app.data.formatDuration
import com.zalsalin.app.data.statusLabel
import com.zalsalin.app.ui.theme.CategoryIdentity
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categories
import com.zalsalin.app.ui.theme.categoryIdentity

// Shared building blocks of the screens. Where callers name a parameter differently
// (text / label / title, color / accent, …), each name is accepted and the later one defaults to the earlier.

/** Text colour that stays readable on a filled [background]. */
private fun onColor(background: Color) = if (background.luminance() > 0.18f) TrailColors.ink else Color.White

/**
 * A rounded 22 dp container on the palette surface with a 1 dp outline. The outline takes the
 * accent at 45 % alpha when one is given and the palette border otherwise.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = TrailTheme.palette
    val shape = RoundedCornerShape(22.dp)
    // clip comes before background and clickable, so both the fill and the ripple stay inside the
    // rounded shape. padding comes last, so the whole card, padding included, reacts to taps.
    Column(
        modifier
            .clip(shape)
            .background(p.surface)
            .border(1.dp, accent?.copy(alpha = 0.45f) ?: p.border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/**
 * A spinner takes the icon's place while loading, tinted with the button's content colour; the 8
 * dp gap appears only when something stands before the label.
 */
@Composable
private fun ButtonBody(text: String, icon: ImageVector?, loading: Boolean, color: Color) {
    if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = color, strokeWidth = 2.dp)
    else if (icon != null) Icon(icon, null, Modifier.size(18.dp))
    if (loading || icon != null) Spacer(Modifier.width(8.dp))
    // Centred alignment keeps a label that wraps to several lines centred inside the button.
    Text(text, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
}

/**
 * With PrimaryButton(label = "Save", …) the title becomes "Save". When several names are given,
 * title wins, and accent wins over color.
 */
@Composable
fun PrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    icon: ImageVector? = null,
    loading: Boolean = false,
    filled: Boolean = true,
    color: Color = TrailTheme.palette.accent,
    accent: Color = color,
    label: String = text,
    title: String = label,
) {
    // Filled buttons use the accent as fill with onColor text. Outlined ones get a 14 % accent
    // wash, an accent border and the normal text colour.
    val content = if (filled) onColor(accent) else TrailTheme.palette.text
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (filled) accent else accent.copy(alpha = 0.14f), contentColor = content),
        border = if (filled) null else BorderStroke(1.dp, accent),
    ) { ButtonBody(title, icon, loading, content) }
}

/**
 * Always drawn on surfaceHigh with the palette border; destructive only switches the label and
 * icon to the danger colour, and there is no loading state.
 */
@Composable
fun SecondaryButton(
    text: String = "",
    onClick: () -> Unit,
    icon: ImageVector? = null,
    fullWidth: Boolean = true,
    danger: Boolean = false,
    destructive: Boolean = danger,
    label: String = text,
    title: String = label,
) {
    val p = TrailTheme.palette
    val content = if (destructive) p.danger else p.text
    // Without fullWidth the button wraps its content but keeps the 48 dp minimum height.
    Button(
        onClick = onClick,
        modifier = (if (fullWidth) Modifier.fillMaxWidth() else Modifier).heightIn(min = 48.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = p.surfaceHigh, contentColor = content),
        border = BorderStroke(1.dp, p.border),
    ) { ButtonBody(title, icon, false, content) }
}

/**
 * singleLine overrides maxLines and forces one line whatever is passed. minLines is passed through
 * unchanged, and Compose requires it not to exceed maxLines, so with singleLine it must stay 1.
 */
@Composable
fun TrailTextField(
    value: String,
    onValueChange: (String) -> Unit = {},
    label: String,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    trailingIcon: (@Composable () -> Unit)? = null,
    onChange: (String) -> Unit = onValueChange,
    trailingContent: (@Composable () -> Unit)? = trailingIcon,
) {
    val p = TrailTheme.palette
    // Colours come only from the palette: accent when focused, border and secondary text
    // otherwise. Error and disabled colours keep the Material defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        trailingIcon = trailingContent,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = if (singleLine) 1 else maxLines,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = p.text,
            unfocusedTextColor = p.text,
            focusedBorderColor = p.accent,
            unfocusedBorderColor = p.border,
            focusedLabelColor = p.accent,
            unfocusedLabelColor = p.textSecondary,
            cursorColor = p.accent,
            focusedPlaceholderColor = p.textSecondary,
            unfocusedPlaceholderColor = p.textSecondary,
        ),
    )
}

/**
 * Equal-width options sit in a rounded track, and the option at selectedIndex gets the accent
 * fill. An index outside the list highlights nothing. A tap only reports the index, so the caller
 * must update selectedIndex.
 */
@Composable
fun Segmented(
    labels: List<String> = emptyList(),
    selectedIndex: Int,
    onSelected: (Int) -> Unit = {},
    options: List<String> = labels,
    onSelect: (Int) -> Unit = onSelected,
) {
    val p = TrailTheme.palette
    // The 3 dp inner padding leaves a rim of the track colour around the selected pill.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.surfaceHigh).padding(3.dp)) {
        options.forEachIndexed { i, option ->
            val selected = i == selectedIndex
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(11.dp))
                    .background(if (selected) p.accent else Color.Transparent)
                    .clickable { onSelect(i) }.padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Selected text uses onColor over the accent, e.g. white on a dark accent and ink
                // on a light one.
                Text(option, color = if (selected) onColor(p.accent) else p.textSecondary, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * The action text is drawn whenever action is set, but it is tappable only when onAction is also
 * given.
 */
@Composable
fun SectionHeader(title: String, subtitle: String? = null, action: String? = null, onAction: (() -> Unit)? = null) {
    val p = TrailTheme.palette
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = p.text, style = MaterialTheme.typography.titleLarge)
            if (subtitle != null) Text(subtitle, color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        if (action != null) Text(
            action, color = p.accent, style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .then(if (onAction != null) Modifier.clickable(onClick = onAction) else Modifier)
                .padding(horizontal = 6.dp, vertical = 4.dp),
        )
    }
}

/**
 * tint defaults to color and paints both the icon and a 12 % background wash; the text itself
 * stays in the normal palette colour.
 */
@Composable
fun InfoBanner(text: String, icon: ImageVector = Icons.Rounded.Info, color: Color = TrailTheme.palette.accent, tint: Color = color) {
    val p = TrailTheme.palette
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(tint.copy(alpha = 0.12f)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        Text(text, color = p.text, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Uses the same 12 % wash as InfoBanner, but here the text takes color too.
 */
@Composable
fun InfoChip(text: String, icon: ImageVector, color: Color) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = color)
        Spacer(Modifier.width(5.dp))
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * A small 18×3 dp bar in color sits above the value; the caller sizes the tile through modifier,
 * e.g. a weight in a row.
 */
@Composable
fun StatTile(value: String, label: String, color: Color, modifier: Modifier = Modifier) {
    val p = TrailTheme.palette
    Column(modifier.clip(RoundedCornerShape(18.dp)).background(p.surface).border(1.dp, p.border, RoundedCornerShape(18.dp)).padding(12.dp)) {
        Box(Modifier.size(18.dp, 3.dp).clip(RoundedCornerShape(50)).background(color))
        Spacer(Modifier.height(6.dp))
        Text(value, color = p.text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(label, color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The label takes all leftover width, which pushes the value to the end of the row.
 */
@Composable
fun StatLine(label: String, value: String, color: Color = TrailTheme.palette.text) {
    val p = TrailTheme.palette
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = p.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Text(value, color = color, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}

@Composable
fun StatusBadge(status: String) {
    val p = TrailTheme.palette
    // pending, rejected and published get the warning, danger and success colours. Any other
    // status is shown in secondary text, with the wording from statusLabel.
    val color = when (status) { "pending" -> p.warning; "rejected" -> p.danger; "published" -> p.success; else -> p.textSecondary }
    Text(
        statusLabel(status), color = color, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * Without onBack a 10 dp spacer takes the back button's place, so the title keeps some distance
 * from the edge.
 */
@Composable
fun TrailTopBar(title: String, subtitle: String, onBack: (() -> Unit)? = null) {
    val p = TrailTheme.palette
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", tint = p.text) }
        else Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = p.text, style = MaterialTheme.typography.headlineSmall)
            Text(subtitle, color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * destructiveLabel is the confirm text in both modes; destructive only picks danger or accent for
 * it. Neither button closes the dialog itself. It stays as long as the caller keeps composing it,
 * so onConfirm and onDismiss must hide it.
 */
@Composable
fun ConfirmDialog(title: String, message: String, destructiveLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit, destructive: Boolean) {
    val p = TrailTheme.palette
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = p.text) },
        text = { Text(message, color = p.textSecondary) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(destructiveLabel, color = if (destructive) p.danger else p.accent, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = p.textSecondary) } },
        containerColor = p.surface,
    )
}

/**
 * Scrolls sideways through every category. A chip is highlighted when its code equals selected, so
 * an unknown code leaves all chips plain.
 */
@Composable
fun CategorySelectorRow(selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        categories.forEach { c ->
            val on = c.code == selected
            Text(
                c.fullTitle, color = if (on) onColor(c.accent) else TrailTheme.palette.text, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) c.accent else c.accent.copy(alpha = 0.12f))
                    .clickable { onSelect(c.code) }.padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * onDark swaps the tinted background for 35 % black and the text for white; compact shrinks the
 * padding and the text style.
 */
@Composable
fun CategoryPill(identity: CategoryIdentity, compact: Boolean = false, onDark: Boolean = false) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(if (onDark) Color.Black.copy(alpha = 0.35f) else identity.accent.copy(alpha = 0.14f))
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = if (compact) 3.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(identity.accent))
        Spacer(Modifier.width(6.dp))
        Text(
            identity.fullTitle, color = if (onDark) Color.White else TrailTheme.palette.text,
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Selection is shown only through GlassCard's accent border; the subtitle is cut to one line with
 * an ellipsis.
 */
@Composable
fun CategoryGridItem(identity: CategoryIdentity, selected: Boolean, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), accent = if (selected) identity.accent else null, onClick = onClick, contentPadding = PaddingValues(12.dp)) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(identity.accent))
        Spacer(Modifier.height(8.dp))
        Text(identity.fullTitle, color = TrailTheme.palette.text, style = MaterialTheme.typography.titleSmall)
        Text(identity.subtitle, color = TrailTheme.palette.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun RouteCard(track: Track, onClick: () -> Unit, modifier: Modifier = Modifier, local: Boolean = false) {
    val p = TrailTheme.palette
    // Zero content padding lets the artwork fill the card edge to edge, with the card's clip
    // rounding its top corners. The text padding is added back below it.
    GlassCard(modifier, onClick = onClick, contentPadding = PaddingValues(0.dp)) {
        RouteArtwork(track, Modifier.fillMaxWidth().height(120.dp))
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CategoryPill(categoryIdentity(track.category), compact = true)
                // local shows the status badge and drops the likes count from the summary line.
                if (local) { Spacer(Modifier.width(6.dp)); StatusBadge(track.status) }
            }
            Spacer(Modifier.height(6.dp))
            Text(track.title, color = p.text, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The if expression is the right operand of +. For local tracks the line ends after
            // the duration; otherwise " · ♥ " and the like count follow.
            Text(
                "${formatDistance(track.stats.distM)} · ${formatDuration(track.stats.durS)}" + if (local) "" else " · ♥ ${track.likes}",
                color = p.textSecondary, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
fun Avatar(name: String, size: Dp) {
    // Takes the first letter of the first two non-blank words, so "trail  rider  club" gives "TR"
    // and a blank name gives no text. The filter drops the empty pieces that double spaces leave.
    val initials = name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    // floorMod keeps the index in range even for a negative hashCode. String.hashCode depends only
    // on the characters, so a name always gets the same category colour. categories must not be
    // empty.
    val color = categories[Math.floorMod(name.hashCode(), categories.size)].accent
    Box(Modifier.size(size).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        // The font size is 38 % of the avatar size, e.g. 15.2 sp for a 40 dp avatar.
        Text(initials, color = onColor(color), fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun AchievementRow(achievement: Achievement) {
    val p = TrailTheme.palette
    // Unlocked achievements use the accent for icon, bar and count; locked ones use the secondary
    // text colour.
    val tint = if (achievement.unlocked) p.accent else p.textSecondary
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.EmojiEvents, null, Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(achievement.title, color = p.text, style = MaterialTheme.typography.titleSmall)
            Text(achievement.description, color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(4.dp))
            LinearProgressIndicator(progress = { achievement.ratio }, modifier = Modifier.fillMaxWidth(), color = tint, trackColor = p.surfaceHigh)
        }
        Spacer(Modifier.width(10.dp))
        // The count is capped at target, so progress 7 of 5 reads 5/5; the bar uses ratio as
        // given.
        Text("${achievement.progress.coerceAtMost(achievement.target)}/${achievement.target}", color = tint, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun UpdateBanner(info: UpdateInfo, onAction: () -> Unit) {
    val p = TrailTheme.palette
    GlassCard(Modifier.fillMaxWidth(), accent = p.success, onClick = onAction, contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.SystemUpdate, null, Modifier.size(22.dp), tint = p.success)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Доступно обновление ${info.versionName}", color = p.text, style = MaterialTheme.typography.titleSmall)
                // Only the first release note is shown, on one line; a fixed text replaces it when
                // the list is empty.
                Text(info.releaseNotes.firstOrNull() ?: "Новая сборка Trail for All", color = p.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), tint = p.textSecondary)
        }
    }
}

@Composable
fun LiveRecordingBanner(state: RecordingState, onOpen: () -> Unit) {
    val p = TrailTheme.palette
    // Paused recordings use the warning colour and running ones the danger colour, for both the
    // dot and the card border.
    val color = if (state.paused) p.warning else p.danger
    GlassCard(Modifier.fillMaxWidth(), accent = color, onClick = onOpen, contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.FiberManualRecord, null, Modifier.size(16.dp), tint = color)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(if (state.paused) "Запись на паузе" else "Идёт запись", color = p.text, style = MaterialTheme.typography.titleSmall)
                // elapsedSeconds() is converted to Double because formatDuration takes seconds as
                // Double, as it does for track durations.
                Text(
                    "${formatDistance(state.distanceM)} · ${formatDuration(state.elapsedSeconds().toDouble())} · ${categoryIdentity(state.category).fullTitle}",
                    color = p.textSecondary, style = MaterialTheme.typography.labelSmall,
                )
            }
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), tint = p.textSecondary)
        }
    }
}

/**
 * One shared lambda instance; the danger tint is read from the theme each time it composes.
 */
private val deleteIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Delete,
        contentDescription = "Удалить",
        tint = TrailTheme.palette.danger,
    )
}
