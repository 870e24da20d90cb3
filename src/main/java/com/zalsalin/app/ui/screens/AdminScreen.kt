/*
 * Shows the moderation screen, built from four view-model flows: messages to the developer, user
 * reports, tracks awaiting approval and a loading flag. On first composition it asks the view
 * model to load the three lists. It then draws them in one scrolling column in a fixed order:
 * messages, reports, track queue and, last, the loading note. Every button only calls a view-model
 * method. The screen changes only when the flows emit new values, and it holds no state of its own
 * except the scroll position.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zalsalin.app.data.formatDistance
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.CategoryPill
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.InfoBanner
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.SecondaryButton
import com.zalsalin.app.ui.components.TrailTopBar
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryIdentity

/**
 * Экран модерации: сообщения разработчику, жалобы пользователей и очередь
 * треков, ожидающих одобрения.
 */
@Composable
fun AdminScreen(vm: AppViewModel, onBack: () -> Unit) {
    val p = TrailTheme.palette
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // lists stop updating in the background and catch up when the screen is visible again.
    val queue by vm.pendingTracks.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()

    val feedback by vm.feedback.collectAsStateWithLifecycle()
    val reports by vm.reports.collectAsStateWithLifecycle()
    // Keyed on Unit, the effect runs once when AdminScreen enters composition, not on
    // recompositions; leaving and reopening the screen runs the three loads again. Whether they
    // overlap depends on how the view model implements them.
    LaunchedEffect(Unit) {
        vm.loadPending(); vm.loadFeedback(); vm.loadReports()
    }

    // The whole page scrolls as one column, and the sections use forEach and for loops rather than
    // lazy lists, so every card in every section is composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
    ) {
        TrailTopBar(title = "Модерация", subtitle = "Треки на проверке", onBack = onBack)
        Column(modifier = Modifier.padding(horizontal = 18.dp)) {
            InfoBanner(
                "Одобряй только реальные маршруты без опасных советов. Отклонённый трек " +
                    "автор может исправить и отправить снова."
            )
            Spacer(Modifier.height(12.dp))

            // Сообщения разработчику.
            if (feedback.isNotEmpty()) {
                Text("Сообщения разработчику", color = p.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                feedback.forEach { f ->
                    GlassCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                buildString {
                                    // The owner falls back to a generic label when blank, and the
                                    // contact is appended only when present: a blank owner with
                                    // contact "c1" gives "Пользователь · c1".
                                    append(f.owner.ifBlank { "Пользователь" })
                                    if (f.contact.isNotBlank()) append(" · ").append(f.contact)
                                },
                                color = p.accent,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.weight(1f)
                            )
                            // Tapping the button only calls markFeedbackRead; the "Просмотрено"
                            // label replaces it only after the feedback flow emits this item with
                            // read set to true.
                            if (f.read) {
                                Text("Просмотрено", color = p.success, style = MaterialTheme.typography.labelSmall)
                            } else {
                                TextButton(onClick = { vm.markFeedbackRead(f) }) {
                                    Text("Отметить", color = p.accent)
                                }
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(f.text, color = p.text, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                Spacer(Modifier.height(6.dp))
            }

            // Жалобы пользователей с решением за одно нажатие:
            // удалить объект, забанить или отклонить.
            if (reports.isNotEmpty()) {
                Text("Жалобы пользователей", color = p.text, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                reports.forEach { rep ->
                    GlassCard(Modifier.fillMaxWidth()) {
                        // With a blank title the target id is shown instead: targetType "track",
                        // blank title and targetId 42 give "track: #42".
                        val what = rep.targetType + ": " +
                            rep.targetTitle.ifBlank { "#" + rep.targetId }
                        Text(what, color = p.text, style = MaterialTheme.typography.titleSmall)
                        val who = buildString {
                            append("Автор: ").append(rep.targetOwner.ifBlank { "—" })
                            append(" · пожаловался: ").append(rep.reporter.ifBlank { "—" })
                        }
                        Text(who, color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                        // Blank parts are dropped before joining, so reason "spam" with empty text
                        // shows just "spam" with no dangling separator. The line is omitted when
                        // both are blank.
                        if (rep.reason.isNotBlank() || rep.text.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                listOf(rep.reason, rep.text).filter { it.isNotBlank() }.joinToString(" · "),
                                color = p.text, style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The remove action is not offered when the reported target is a user,
                            // while ban and dismiss appear on every report. The action strings are
                            // passed to resolveReport unchanged.
                            if (rep.targetType != "user") {
                                TextButton(onClick = { vm.resolveReport(rep, "remove") }) {
                                    Text("Удалить", color = p.danger)
                                }
                            }
                            TextButton(onClick = { vm.resolveReport(rep, "ban") }) {
                                Text("Забанить", color = p.warning)
                            }
                            TextButton(onClick = { vm.resolveReport(rep, "dismiss") }) {
                                Text("Отклонить", color = p.textSecondary)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                Spacer(Modifier.height(6.dp))
            }

            // The empty-queue card needs both an empty queue and no loading in progress, so it
            // does not flash while the first load is still running.
            if (queue.isEmpty() && !loading) {
                GlassCard(Modifier.fillMaxWidth()) {
                    Text("✅ Очередь пуста", color = p.text, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Новые треки появятся здесь после подачи автором.",
                        color = p.textSecondary, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Each pending track gets its own card; when the queue is empty this loop draws
            // nothing and the card above covers that case.
            for (t in queue) {
                GlassCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CategoryPill(identity = categoryIdentity(t.category), compact = true)
                        Spacer(Modifier.weight(1f))
                        // The raw distance from the track stats is turned into display text by
                        // formatDistance; the category pill on the left and this text are pushed
                        // apart by the weighted spacer.
                        Text(formatDistance(t.stats.distM), color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(t.title, color = p.text, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${t.owner.ifBlank { "Автор" }} · ${t.pointsN} точек",
                        color = p.textSecondary, style = MaterialTheme.typography.labelSmall
                    )
                    if (t.descr.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        // maxLines = 3 cuts long descriptions so one track cannot stretch its card
                        // indefinitely.
                        Text(
                            t.descr, color = p.textSecondary,
                            style = MaterialTheme.typography.bodySmall, maxLines = 3
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons sit in boxes of equal weight, so each takes half the row;
                        // the secondary button needs fullWidth to fill its half.
                        Box(Modifier.weight(1f)) {
                            PrimaryButton(
                                text = "Одобрить",
                                onClick = { vm.moderate(t, true) },
                                icon = Icons.Rounded.Check,
                                color = p.success
                            )
                        }
                        Box(Modifier.weight(1f)) {
                            SecondaryButton(
                                text = "Отклонить",
                                onClick = { vm.moderate(t, false) },
                                icon = Icons.Rounded.Close,
                                fullWidth = true
                            )
                        }
                    }
                }
                Spacer(Modifier.height(11.dp))
            }

            // The loading note sits below any cards, so tracks already in the queue stay visible
            // and usable during a reload.
            if (loading) Text(
                "Загружаем очередь…", color = p.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
