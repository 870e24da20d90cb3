/*
 * Builds the settings screen from view-model state and writes changes back through the view model.
 * Theme, default category, show-on-map flag and user are collected as lifecycle-aware state. Theme
 * and category are edited as local drafts keyed to the stored values. The theme switch saves at
 * once, while a category pick waits for the save button; both calls pass the current server base
 * unchanged. The show-on-map switch writes straight through, and the terms dialog is driven by a
 * local flag.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.CategorySelectorRow
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.InfoBanner
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.SectionHeader
import com.zalsalin.app.ui.components.SecondaryButton
import com.zalsalin.app.ui.components.StatLine
import com.zalsalin.app.ui.components.TrailTopBar
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryIdentity

@Composable
fun SettingsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val palette = TrailTheme.palette
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values pause updating when the screen is in the background.
    val darkTheme by vm.darkTheme.collectAsStateWithLifecycle()
    val feedCategory by vm.feedCategory.collectAsStateWithLifecycle()
    val showOnMap by vm.showOnMap.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    // The key resets the draft whenever the stored theme changes: with the draft at true and the
    // store emitting false, the draft becomes false.
    var darkThemeDraft by remember(darkTheme) { mutableStateOf(darkTheme) }
    // Keyed the same way, so an unsaved category pick is discarded if the stored category emits a
    // new value before saving.
    var categoryDraft by remember(feedCategory) { mutableStateOf(feedCategory) }
    // Plain remember rather than a saveable variant, so the dialog flag does not survive
    // recreation of the composition.
    var showTerms by remember { mutableStateOf(false) }
    // Read here because CompositionLocals can only be read during composition, not inside the
    // onClick lambdas below.
    val handler = LocalUriHandler.current
    // statusBarsPadding comes before verticalScroll so the inset stays fixed outside the scrolling
    // content. The bottom padding follows verticalScroll, so it adds space after the last item
    // inside the scroll.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 40.dp)
    ) {
        TrailTopBar("Настройки", "Тема, формат и разработчик", onBack = onBack)
        Column(Modifier.padding(horizontal = 18.dp)) {
            SectionHeader("Внешний вид", "Тёмная тема — основа Trail for All")
            Spacer(Modifier.height(8.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Тёмная тема", color = palette.text, style = MaterialTheme.typography.titleSmall)
                        Text("Приглушённые поверхности и акцент маршрута", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                    // Toggling saves immediately with the current category draft, so an unsaved
                    // category choice is persisted along with the theme. The stored server base is
                    // passed back unchanged.
                    Switch(
                        checked = darkThemeDraft,
                        onCheckedChange = {
                            darkThemeDraft = it
                            vm.saveSettings(vm.store.apiBase, it, categoryDraft)
                        },
                        colors =
                            SwitchDefaults.colors(
                                checkedThumbColor = TrailColors.ink,
                                checkedTrackColor = palette.accent,
                                uncheckedThumbColor = palette.textSecondary,
                                uncheckedTrackColor = palette.surfaceHigh,
                            ),
                    )
                }
            }
            // The visibility card only appears when a user is present; with no user there is
            // nothing to show on the map.
            if (user != null) {
                Spacer(Modifier.height(10.dp))
                GlassCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Показывать меня на карте", color = palette.text, style = MaterialTheme.typography.titleSmall)
                            Text("Аватар и позиция видны другим участникам. Можно выключить в любой момент.", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
                        }
                        // This switch has no draft. Its checked state follows the flow, so the
                        // thumb moves only after the view model updates showOnMap.
                        Switch(
                            checked = showOnMap,
                            onCheckedChange = { vm.setShowOnMap(it) },
                            colors =
                                SwitchDefaults.colors(
                                    checkedThumbColor = TrailColors.ink,
                                    checkedTrackColor = palette.accent,
                                    uncheckedThumbColor = palette.textSecondary,
                                    uncheckedTrackColor = palette.surfaceHigh,
                                ),
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Text("Формат по умолчанию", color = palette.textSecondary, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(7.dp))
            // Selecting only changes the draft. Nothing is stored until the save button or the
            // theme switch calls saveSettings.
            CategorySelectorRow(selected = categoryDraft, onSelect = { categoryDraft = it })
            Spacer(Modifier.height(6.dp))
            // The subtitle follows the draft, not the saved value, so it previews the pending
            // choice.
            Text(categoryIdentity(categoryDraft).subtitle, color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(20.dp))
            // Saves both drafts in one call together with the existing server base. After the
            // store emits, the keyed drafts re-initialise to the same values.
            PrimaryButton(label = "Сохранить настройки", icon = Icons.Rounded.Save, onClick = { vm.saveSettings(vm.store.apiBase, darkThemeDraft, categoryDraft) })
            Spacer(Modifier.height(20.dp))
            SectionHeader("Разработчик", "Trail for All")
            Spacer(Modifier.height(8.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                Text("Разработчик: @example_dev", color = palette.text, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(2.dp))
                Text("Канал: https://t.me/example_channel", color = palette.accent, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                Text("Сервис бесплатный и активно развивается. Средства на развитие приветствуются.", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                SecondaryButton(label = "Открыть Telegram-канал", icon = Icons.Rounded.Send, onClick = { handler.openUri("https://t.me/example_channel") })
                Spacer(Modifier.height(8.dp))
                SecondaryButton(
                    label = "Написать разработчику",
                    icon = Icons.Rounded.Send,
                    onClick = { handler.openUri("https://t.me/${"@example_dev".removePrefix("@")}") },
                )
                Spacer(Modifier.height(8.dp))
                // Terms are shown in an in-app dialog through the local flag rather than opened as
                // an external link like the neighbouring buttons.
                SecondaryButton(label = "Условия пользования", icon = Icons.Rounded.Save, onClick = { showTerms = true })
                Spacer(Modifier.height(8.dp))
                SecondaryButton(
                    label = "Политика конфиденциальности",
                    icon = Icons.Rounded.Save,
                    onClick = { handler.openUri("https://trail.example:9432/privacy") },
                )
                Spacer(Modifier.height(8.dp))
                SecondaryButton(label = "Поддержка: info@trail.example", icon = Icons.Rounded.Send, onClick = { handler.openUri("mailto:info@trail.example") })
                if ("".isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton(label = "Поддержать проект", icon = Icons.Rounded.Send, onClick = { handler.openUri("") })
                }
            }

            Spacer(Modifier.height(20.dp))
            SectionHeader("О приложении", "Нативная сборка")
            Spacer(Modifier.height(8.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                // Version and build strings are formatted by the view model; the rows below are
                // fixed text.
                StatLine("Версия", vm.versionLine())
                StatLine("Сборка", vm.buildLine())
                StatLine("Package", "com.zalsalin.app")
                StatLine("UI", "Kotlin · Jetpack Compose")
                StatLine("WebView в APK", "нет", palette.success)
                Spacer(Modifier.height(8.dp))
                // The update check runs in the view model; this screen shows no result of its own.
                SecondaryButton(label = "Проверить обновления", icon = Icons.Rounded.Refresh, onClick = { vm.checkUpdates() })
            }
            Spacer(Modifier.height(12.dp))
            InfoBanner(
                text = "Геолокация используется только во время записи трека. Точки хранятся локально и отправляются на сервер только по вашему действию.",
                icon = Icons.Rounded.Save,
                tint = palette.success,
            )
            Spacer(Modifier.height(10.dp))
            InfoBanner(
                text = "Trail for All не поощряет скорость и риск. Ghost-заезды — эксперимент без рейтингов на дорогах общего пользования.",
                icon = Icons.Rounded.Refresh,
                tint = palette.warning,
            )
        }
    }
    // Placed after the Column, so the dialog is not laid out inside the scrolling content.
    // Dismissing clears the flag and removes it from composition.
    if (showTerms) TermsDialog(onDismiss = { showTerms = false })
}
