/*
 * Builds the community screen from the view model's flows: a header, a sign-in card for guests,
 * then a tab switch between rides of the chosen category and SOS requests. Local remembered state
 * decides which dialog is shown (ride editor, request list, ride or SOS chat, report,
 * confirmation), and those dialogs are composed after the main column. Effects tie the loads to
 * the chosen category, the SOS tab and the open chat, and every button calls the model directly,
 * except destructive actions, which first pass through the confirm pair. ChatDialog is the shared
 * message list with a send field.
 */
package com.zalsalin.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalsalin.app.data.ChatMessage
import com.zalsalin.app.data.Ride
import com.zalsalin.app.data.SosRequest
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.components.CategoryPill
import com.zalsalin.app.ui.components.CategorySelectorRow
import com.zalsalin.app.ui.components.CommunityMapArtwork
import com.zalsalin.app.ui.components.ConfirmDialog
import com.zalsalin.app.ui.components.GlassCard
import com.zalsalin.app.ui.components.PrimaryButton
import com.zalsalin.app.ui.components.Segmented
import com.zalsalin.app.ui.components.TrailTextField
import com.zalsalin.app.ui.theme.TrailTheme
import com.zalsalin.app.ui.theme.categoryIdentity
import kotlinx.coroutines.delay

/**
 * Rides (group meets by category, with requests and chat) and SOS help on the road.
 */
@Composable
fun CommunityScreen(model: AppViewModel, onSignIn: () -> Unit) {
    val p = TrailTheme.palette
    val user by model.user.collectAsStateWithLifecycle()
    val rides by model.rides.collectAsStateWithLifecycle()
    val sosList by model.sosList.collectAsStateWithLifecycle()
    val requests by model.rideRequests.collectAsStateWithLifecycle()
    val rideChat by model.rideChat.collectAsStateWithLifecycle()
    val sosChat by model.chat.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val feedCategory by model.feedCategory.collectAsStateWithLifecycle()
    val localTracks by model.localTracks.collectAsStateWithLifecycle()
    val publicTracks by model.publicTracks.collectAsStateWithLifecycle()
    // Only 0 is tested below; any other value shows the SOS branch.
    var tab by remember { mutableIntStateOf(0) } // 0 = события, 1 = SOS
    // Keyed on feedCategory, so a change of the model's feed category resets the local choice to
    // it; a pick here changes only local state, and the effect on category then reloads rides.
    var category by remember(feedCategory) { mutableStateOf(feedCategory) }
    // The editor is open while showEditor is set; editing is null for a new ride.
    var showEditor by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Ride?>(null) }
    // Non-null while the requests dialog for that ride is shown; its rows come from
    // model.rideRequests, loaded when the dialog is opened.
    var requestsFor by remember { mutableStateOf<Ride?>(null) }
    // Setting chatRide or chatSos shows the matching ChatDialog and starts its polling effect;
    // setting it back to null closes the dialog and ends the polling.
    var chatRide by remember { mutableStateOf<Ride?>(null) }
    var chatSos by remember { mutableStateOf<SosRequest?>(null) }
    // A pending destructive action: its question and what runs on confirm.
    var confirm by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // The last blocked author, so the block can be undone from here.
    var blocked by remember { mutableStateOf<Pair<Long, String>?>(null) }
    // Non-null while ReportDialog is shown; it carries the type, id and reason sent with the
    // report.
    var reportTarget by remember { mutableStateOf<ReportTarget?>(null) }
    var sosText by remember { mutableStateOf("") }
    // Prefilled from the profile phone and reset whenever the signed-in user id changes, so
    // another account does not inherit the previous number.
    var sosPhone by remember(user?.id) { mutableStateOf(user?.phone.orEmpty()) }

    // Runs on first composition and on every category change; the result lands in model.rides and
    // is filtered again by category below.
    LaunchedEffect(category) { model.loadRides(category) }
    // SOS requests are loaded only when that tab is selected, and again each time the user
    // switches back to it.
    LaunchedEffect(tab) { if (tab == 1) model.loadSos() }
    // Open chats are polled while shown.
    LaunchedEffect(chatRide?.id) { val id = chatRide?.id ?: return@LaunchedEffect; while (true) { model.loadRideChat(id); delay(10_000) } }
    LaunchedEffect(chatSos?.id) { val id = chatSos?.id ?: return@LaunchedEffect; while (true) { model.loadChat(id); delay(10_000) } }

    // Never blocks directly: it stores a question and an action in confirm. A null author id does
    // nothing. After confirmation the model blocks the user and blocked keeps the id and name for
    // the undo row; a blank name puts a generic word into the question.
    fun block(userId: Long?, name: String) {
        if (userId == null) return
        confirm = "Заблокировать ${name.ifBlank { "автора" }}? Его события и SOS пропадут из ваших списков." to {
            model.blockUser(userId, name)
            blocked = userId to name
        }
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 8.dp, bottom = 108.dp),
    ) {
        GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
            Box(Modifier.fillMaxWidth().height(150.dp)) {
                // The header art is drawn from the public tracks list.
                CommunityMapArtwork(publicTracks, Modifier.fillMaxSize())
                Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                    Text("TRAIL FOR ALL", color = p.accent, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
                    Text("Люди", color = Color.White, style = MaterialTheme.typography.headlineMedium)
                    Text("Совместные выезды и помощь на дороге", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Guests see only this card and the lists; every action row below is also gated on a
        // signed-in user.
        if (user == null) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text("Войдите, чтобы записываться на события, создавать свои и звать на помощь.", color = p.textSecondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
                PrimaryButton("Войти", onSignIn, icon = Icons.AutoMirrored.Rounded.Login)
            }
            Spacer(Modifier.height(12.dp))
        }
        // Only the last author blocked from this screen is kept, so a second block replaces the
        // first in this row; unblocking clears it.
        blocked?.let { (id, name) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${name.ifBlank { "Пользователь" }} заблокирован", color = p.textSecondary, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                TextButton(onClick = { model.unblockUser(id); blocked = null }) { Text("Разблокировать", color = p.accent) }
            }
        }
        Segmented(listOf("События", "SOS"), tab) { tab = it }
        Spacer(Modifier.height(12.dp))

        if (tab == 0) {
            CategorySelectorRow(category) { category = it }
            Spacer(Modifier.height(10.dp))
            if (user != null) {
                // editing set to null tells the editor's onSave to create a new ride instead of
                // updating one.
                PrimaryButton("Создать событие", { editing = null; showEditor = true }, icon = Icons.Rounded.Add)
                Spacer(Modifier.height(12.dp))
            }
            // The list is shared with the home preview and reloaded in full after changes: show only this format.
            val shownRides = rides.filter { it.category == category }
            // The empty card waits for loading to end, so it does not appear while the list is
            // still being fetched.
            if (shownRides.isEmpty() && !loading) {
                GlassCard(Modifier.fillMaxWidth()) { Text("Пока нет событий в этом формате.", color = p.textSecondary) }
            }
            shownRides.forEach { ride ->
                val mine = user != null && ride.ownerId == user?.id
                GlassCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CategoryPill(identity = categoryIdentity(ride.category), compact = true)
                        Spacer(Modifier.weight(1f))
                        // isOpen picks between free joining and joining by request; the owner can
                        // switch it below.
                        Text(if (ride.isOpen) "Свободная запись" else "По заявке", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(ride.title, color = p.text, style = MaterialTheme.typography.titleMedium)
                    // members.size against maxp shows how full the ride is, e.g. 3 members and
                    // maxp 10 give 3/10.
                    Text("${ride.dt} · ${ride.owner.ifBlank { "Организатор" }} · ${ride.members.size}/${ride.maxp}", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                    if (ride.trackTitle.isNotBlank()) Text("Трек: ${ride.trackTitle}", color = p.accent, style = MaterialTheme.typography.labelSmall)
                    if (ride.descr.isNotBlank()) Text(ride.descr, color = p.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                    // The owner gets edit, open/close, requests and delete; everyone else gets
                    // join or leave, report and block. Chat comes last in both cases.
                    if (user != null) Row(Modifier.horizontalScroll(rememberScrollState())) {
                        if (mine) {
                            TextButton(onClick = { editing = ride; showEditor = true }) { Text("Изменить", color = p.accent) }
                            // Toggles isOpen through the model, passing the opposite of the
                            // current value.
                            TextButton(onClick = { model.setRideOpen(ride, !ride.isOpen) }) { Text(if (ride.isOpen) "Только по заявке" else "Открыть запись", color = p.accent) }
                            // Opens the dialog and starts loading that ride's requests at once;
                            // the count in the label is ride.pendingCount from the ride list.
                            TextButton(onClick = { requestsFor = ride; model.loadRideRequests(ride) }) { Text("Заявки (${ride.pendingCount})", color = p.accent) }
                            // Deletion only runs after the confirmation dialog.
                            TextButton(onClick = { confirm = "Удалить событие «${ride.title}»?" to { model.deleteRide(ride) } }) { Text("Удалить", color = p.danger) }
                        } else {
                            // "none" means not joined, so the button joins; "pending" means a
                            // request is waiting and the button withdraws it; every other status
                            // is treated as membership, so the button leaves.
                            when (ride.status) {
                                "none" -> TextButton(onClick = { model.joinRide(ride) }) { Text(if (ride.isOpen) "Записаться" else "Подать заявку", color = p.accent, fontWeight = FontWeight.Bold) }
                                "pending" -> TextButton(onClick = { model.leaveRide(ride) }) { Text("Отозвать заявку", color = p.textSecondary) }
                                else -> TextButton(onClick = { model.leaveRide(ride) }) { Text("Выйти", color = p.textSecondary) }
                            }
                            // The report carries the type "ride" and the ride id, so the model can
                            // tell rides from SOS requests.
                            TextButton(onClick = { reportTarget = ReportTarget("ride", ride.id, "Жалоба на событие", "Пожаловаться на событие") }) { Text("Пожаловаться", color = p.textSecondary) }
                            TextButton(onClick = { block(ride.ownerId, ride.owner) }) { Text("Заблокировать", color = p.textSecondary) }
                        }
                        // Any signed-in user can open the ride chat, owner or not.
                        TextButton(onClick = { chatRide = ride }) { Text("Чат", color = p.accent) }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        } else {
            if (user != null) {
                // The signal form is offered only to signed-in users.
                GlassCard(Modifier.fillMaxWidth(), accent = p.danger) {
                    Text("Нужна помощь на дороге?", color = p.text, style = MaterialTheme.typography.titleSmall)
                    Text("Участники рядом увидят ваш сигнал и место на карте.", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(8.dp))
                    TrailTextField(sosText, { sosText = it }, "Что случилось", placeholder = "Пробил колесо, нужен трос…")
                    Spacer(Modifier.height(8.dp))
                    TrailTextField(sosPhone, { sosPhone = it }, "Телефон для связи", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    Spacer(Modifier.height(10.dp))
                    // The text is passed as typed, blank included, and cleared right after the
                    // call without waiting for a result; the phone stays for the next signal.
                    PrimaryButton("Отправить SOS", { model.createSos(sosText, sosPhone); sosText = "" }, icon = Icons.Rounded.Warning, color = p.danger)
                }
                Spacer(Modifier.height(12.dp))
            }
            if (sosList.isEmpty() && !loading) {
                GlassCard(Modifier.fillMaxWidth()) { Text("Сейчас никто не просит о помощи.", color = p.textSecondary) }
            }
            sosList.forEach { sos ->
                val mine = user != null && sos.ownerId == user?.id
                GlassCard(Modifier.fillMaxWidth(), accent = p.danger) {
                    Text(sos.text.ifBlank { "Нужна помощь на маршруте" }, color = p.text, style = MaterialTheme.typography.titleSmall)
                    Text(
                        listOf(sos.owner.ifBlank { "Участник" }, sos.phone).filter { it.isNotBlank() }.joinToString(" · "),
                        color = p.textSecondary, style = MaterialTheme.typography.labelSmall,
                    )
                    Text("Едут помочь: ${sos.helpers.size}", color = p.textSecondary, style = MaterialTheme.typography.labelSmall)
                    if (user != null) Row(Modifier.horizontalScroll(rememberScrollState())) {
                        if (mine) {
                            // Only the author sees the button that closes their own SOS.
                            TextButton(onClick = { model.closeSos(sos) }) { Text("Помощь пришла", color = p.success) }
                        } else {
                            TextButton(onClick = { model.helpSos(sos) }) { Text("Могу помочь", color = p.danger, fontWeight = FontWeight.Bold) }
                            TextButton(onClick = { reportTarget = ReportTarget("sos", sos.id, "Жалоба на SOS", "Пожаловаться на SOS") }) { Text("Пожаловаться", color = p.textSecondary) }
                            TextButton(onClick = { block(sos.ownerId, sos.owner) }) { Text("Заблокировать", color = p.textSecondary) }
                        }
                        // Delete is open to the author and to admins, and still goes through the
                        // confirmation dialog.
                        if (mine || user?.isAdmin == true) {
                            TextButton(onClick = { confirm = "Удалить SOS?" to { model.deleteSos(sos) } }) { Text("Удалить", color = p.danger) }
                        }
                        TextButton(onClick = { chatSos = sos }) { Text("Чат", color = p.accent) }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }

    // One dialog serves both create and edit: onSave reads editing at save time, null creates a
    // ride and otherwise that ride is updated; the editor closes in both cases.
    if (showEditor) {
        RideEditorDialog(
            ride = editing,
            myTracks = localTracks,
            communityTracks = publicTracks,
            onDismiss = { showEditor = false },
            onSave = { title, descr, dt, maxp, cat, trackId, isOpen ->
                val ride = editing
                if (ride == null) model.createRide(title, descr, dt, maxp, cat, trackId, isOpen)
                else model.updateRide(ride, title, descr, dt, maxp, cat, trackId, isOpen)
                showEditor = false
            },
        )
    }
    // Accepting or rejecting goes to the model per request; the dialog stays open and shows
    // whatever model.rideRequests holds next.
    requestsFor?.let { ride ->
        AlertDialog(
            onDismissRequest = { requestsFor = null },
            confirmButton = { TextButton(onClick = { requestsFor = null }) { Text("Закрыть", color = p.accent) } },
            title = { Text("Заявки: ${ride.title}", color = p.text, fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    if (requests.isEmpty()) Text("Новых заявок нет.", color = p.textSecondary)
                    requests.forEach { req ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(req.name.ifBlank { "Участник" }, color = p.text, modifier = Modifier.weight(1f))
                            TextButton(onClick = { model.decideRideRequest(ride, req, true) }) { Text("Принять", color = p.success) }
                            TextButton(onClick = { model.decideRideRequest(ride, req, false) }) { Text("Отклонить", color = p.danger) }
                        }
                    }
                }
            },
            containerColor = p.surface,
        )
    }
    // Closing the ride chat also clears the model's ride messages, so the next ride chat does not
    // start with the old ones; the SOS chat is not cleared.
    chatRide?.let { ride ->
        ChatDialog("Чат: ${ride.title}", rideChat, { model.sendRideChat(ride.id, it) }) { chatRide = null; model.clearRideChat() }
    }
    chatSos?.let { sos ->
        ChatDialog("Чат SOS", sosChat, { model.sendChat(sos.id, it) }) { chatSos = null }
    }
    // The report sends the target's type, id and reason with the comment c from the dialog, then
    // closes it.
    reportTarget?.let { target ->
        ReportDialog(target, { reportTarget = null }) { c -> model.report(target.type, target.id, target.reason, c); reportTarget = null }
    }
    // confirm is cleared before the action runs, so the dialog closes even if the action changes
    // other state.
    confirm?.let { (question, action) ->
        ConfirmDialog(
            title = question,
            message = "Это действие нельзя отменить из списка.",
            destructiveLabel = "Да",
            onConfirm = { confirm = null; action() },
            onDismiss = { confirm = null },
            destructive = true
        )
    }
}

/** Messages of a ride or SOS chat with a field to write one. */
@Composable
private fun ChatDialog(title: String, messages: List<ChatMessage>, onSend: (String) -> Unit, onDismiss: () -> Unit) {
    val p = TrailTheme.palette
    // The draft lives inside the dialog, so closing it drops the unsent text.
    var text by remember { mutableStateOf("") }
    // Send is enabled only for non-blank text; it hands the text to onSend and clears the field
    // without waiting for delivery.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSend(text); text = "" }, enabled = text.isNotBlank()) { Text("Отправить", color = p.accent, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть", color = p.textSecondary) } },
        title = { Text(title, color = p.text, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // The message list is capped at 320 dp and scrolls on its own, above the input
                // field.
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    if (messages.isEmpty()) Text("Сообщений пока нет.", color = p.textSecondary, style = MaterialTheme.typography.bodySmall)
                    messages.forEach { m ->
                        Text(m.name, color = p.accent, style = MaterialTheme.typography.labelSmall)
                        Text(m.text, color = p.text, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(6.dp))
                    }
                }
                Spacer(Modifier.height(8.dp))
                TrailTextField(text, { text = it }, "Сообщение")
            }
        },
        containerColor = p.surface,
    )
}
