/*
 * Routes the whole app UI from one back stack of Dest values held in composition, drawing the
 * screen for whichever entry is on top. While no user is signed in, only the auth screen is shown,
 * with the update banner and snackbar; after sign-in, onboarding runs until it is completed, and
 * then the routed screens appear. The main view crossfades between screens, keeps a bottom dock on
 * the five tab destinations and can lay a full map of the user's own tracks over everything.
 * LaunchedEffect blocks tie view-model state to navigation: they reset the stack, check for
 * updates, open the summary, publish location and show messages. BottomDock and DockItem draw the
 * dock and report taps back through go.
 */
package com.zalsalin.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalsalin.app.data.Track
import com.zalsalin.app.ui.components.UpdateBanner
import com.zalsalin.app.ui.screens.AdminScreen
import com.zalsalin.app.ui.screens.AuthScreen
import com.zalsalin.app.ui.screens.CommunityScreen
import com.zalsalin.app.ui.screens.FullMapScreen
import com.zalsalin.app.ui.screens.HomeScreen
import com.zalsalin.app.ui.screens.MapScreen
import com.zalsalin.app.ui.screens.OnboardingScreen
import com.zalsalin.app.ui.screens.ProfileScreen
import com.zalsalin.app.ui.screens.RecordScreen
import com.zalsalin.app.ui.screens.SettingsScreen
import com.zalsalin.app.ui.screens.SummaryScreen
import com.zalsalin.app.ui.screens.TrackDetailScreen
import com.zalsalin.app.ui.theme.TrailColors
import com.zalsalin.app.ui.theme.TrailTheme
import kotlinx.coroutines.delay

/**
 * AppRoot — the top-level screen router.
 */
@Composable
fun AppRoot(vm: AppViewModel) {
    val p = TrailTheme.palette
    // The stack starts as [HOME], and current reads last(), which throws on an empty list, so
    // every path that clears the stack adds HOME straight after.
    val backStack = remember { mutableStateListOf(Dest.HOME) }
    val current = backStack.last()
    val recording by vm.recording.collectAsStateWithLifecycle()
    val user by vm.user.collectAsStateWithLifecycle()
    val localTracks by vm.localTracks.collectAsStateWithLifecycle()
    val update by vm.update.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val showOnMap by vm.showOnMap.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Read from the store once, then kept by remember, so onboarding's onDone must set both the
    // store flag and this state for the screen to move on.
    var onboarded by remember { mutableStateOf(vm.store.onboarded) }
    // The own-tracks map is an overlay flag rather than a back-stack entry, so it sits on top of
    // whatever screen is current.
    var showMyMap by remember { mutableStateOf(false) }

    // Pushing the destination already on top is ignored, so tapping Map while on Map leaves the
    // stack unchanged; a destination lower down can still be pushed again, giving for example
    // [HOME, MAP, HOME].
    fun go(dest: Dest) { if (backStack.lastOrNull() != dest) backStack.add(dest) }
    // Drops all history, leaving only [HOME].
    fun goHome() { backStack.clear(); backStack.add(Dest.HOME) }
    // The track is handed to the view model before DETAIL is pushed, so the detail screen already
    // has its selection when it first composes.
    fun openTrack(t: Track) { vm.openTrack(t); go(Dest.DETAIL) }

    // Keyed on the user id, so this runs on sign-in, sign-out and account switch, but it only
    // resets the stack when the user is null. The next user therefore starts from HOME.
    LaunchedEffect(user?.id) {
        if (user == null) {
            backStack.clear()
            backStack.add(Dest.HOME)
        }
    }

    // Once onboarding completes, check for updates.
    LaunchedEffect(onboarded) { if (onboarded) vm.checkUpdates(silent = true) }
    // A finished recording opens the summary.
    LaunchedEffect(recording.finished?.localId) {
        // Keyed on the finished recording's localId, so each new finished recording pushes SUMMARY
        // once; the top-of-stack check avoids a second SUMMARY when RecordScreen's onFinish
        // already pushed it.
        if (recording.finished != null && backStack.lastOrNull() != Dest.SUMMARY) backStack.add(Dest.SUMMARY)
    }
    // While sharing with the community, publish our position every minute.
    LaunchedEffect(showOnMap, user?.id) {
        // Publishes at once and then every 60 s. Turning sharing off or signing out changes a key,
        // which cancels this coroutine, including while it waits in delay.
        while (showOnMap && user != null) {
            vm.publishMyLocation()
            delay(60_000)
        }
    }
    // Surface messages/errors via the snackbar.
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); vm.clearMessage() } }
    // Loads the user's tracks each time the overlay opens, not while it stays open.
    LaunchedEffect(showMyMap) { if (showMyMap) vm.loadMyTracks() }

    // At the root (one entry), the handler is disabled, so back falls through to the default
    // system behaviour.
    BackHandler(enabled = backStack.size > 1) { backStack.removeAt(backStack.lastIndex) }

    // In the signed-out branch, the auth callbacks do nothing: leaving it depends on user becoming
    // non-null, which recomposes into the branches below. The early return also skips the routed
    // screens and the overlay.
    if (user == null) {
        Box(Modifier.fillMaxSize().background(p.background)) {
            AuthScreen(
                model = vm,
                onBack = {},
                onDone = {},
                canGoBack = false,
            )
            val upd = update.info
            // The banner stays hidden only for the exact versionCode stored as dismissed; an offer
            // with any other code shows it again.
            if (upd != null && upd.versionCode != vm.store.updateDismissedCode) {
                Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp, 12.dp)) {
                    UpdateBanner(upd, onAction = { vm.downloadUpdate() })
                }
            }
            // This branch needs its own snackbar host because the return skips the main one.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(18.dp, 12.dp))
        }
        return
    }

    // Onboarding shown before everything after auth.
    if (!onboarded) {
        // onDone keeps apiBase and the theme and saves the chosen category, sets the stored and
        // local flags, then refreshes the feed for that category. Setting onboarded also triggers
        // the silent update check above.
        OnboardingScreen(
            onDone = { category ->
                vm.saveSettings(vm.store.apiBase, vm.store.darkTheme, category)
                vm.store.onboarded = true
                onboarded = true
                vm.refreshFeed(category)
            },
        )
        return
    }

    // The dock is shown only on the five tab destinations; detail, summary, settings, admin and
    // auth fill the screen.
    val showDock = current in setOf(Dest.HOME, Dest.MAP, Dest.RECORD, Dest.COMMUNITY, Dest.PROFILE)

    Box(Modifier.fillMaxSize().background(p.background)) {
        // The lambda's dest, not current, must be used inside, so the screen that is fading out
        // keeps drawing its own content during the transition.
        Crossfade(targetState = current, label = "root") { dest ->
            when (dest) {
                // Opening a category refreshes the feed for it before the map is pushed, so the
                // map shows that category.
                Dest.HOME -> HomeScreen(
                    vm = vm,
                    onRecord = { go(Dest.RECORD) },
                    onOpenMap = { go(Dest.MAP) },
                    onOpenMapCategory = { cat ->
                        vm.refreshFeed(cat)
                        go(Dest.MAP)
                    },
                    onOpenUpdate = { go(Dest.PROFILE) },
                    onOpenTrack = ::openTrack,
                    onOpenMyMap = { showMyMap = true },
                    onOpenProfile = { go(Dest.PROFILE) },
                    onOpenSettings = { go(Dest.SETTINGS) },
                )
                Dest.MAP -> MapScreen(
                    vm = vm,
                    onOpenTrack = ::openTrack,
                    onOpenMyMap = { showMyMap = true },
                )
                // Leaving recording resets to [HOME] instead of popping, so screens such as DETAIL
                // that led to RECORD are discarded.
                Dest.RECORD -> RecordScreen(
                    model = vm,
                    onBack = ::goHome,
                    onFinish = { go(Dest.SUMMARY) },
                )
                Dest.COMMUNITY -> CommunityScreen(
                    model = vm,
                    onSignIn = { go(Dest.AUTH) },
                )
                Dest.PROFILE -> ProfileScreen(
                    vm = vm,
                    onAuth = { go(Dest.AUTH) },
                    onSettings = { go(Dest.SETTINGS) },
                    onAdmin = { go(Dest.ADMIN) },
                    onTrack = ::openTrack,
                    onMyMap = { showMyMap = true },
                )
                // Pops one entry, returning to whichever screen opened the track: home, map,
                // profile or the overlay's underlying screen.
                Dest.DETAIL -> TrackDetailScreen(
                    vm = vm,
                    onBack = { backStack.removeAt(backStack.lastIndex) },
                    onRecord = { go(Dest.RECORD) },
                )
                // Finishing the summary clears the stack, so back cannot return to the recording
                // or summary.
                Dest.SUMMARY -> SummaryScreen(
                    vm = vm,
                    onDone = ::goHome,
                    onLogin = { go(Dest.AUTH) },
                )
                Dest.SETTINGS -> SettingsScreen(
                    vm = vm,
                    onBack = { backStack.removeAt(backStack.lastIndex) },
                )
                Dest.ADMIN -> AdminScreen(
                    vm = vm,
                    onBack = { backStack.removeAt(backStack.lastIndex) },
                )
                // Here auth was pushed from a signed-in screen, so both callbacks just pop back to
                // it.
                Dest.AUTH -> AuthScreen(
                    model = vm,
                    onBack = { backStack.removeAt(backStack.lastIndex) },
                    onDone = { backStack.removeAt(backStack.lastIndex) },
                )
            }
        }

        // Persistent bottom dock.
        if (showDock) {
            // recording.active switches the centre button to its in-progress look while a
            // recording runs.
            BottomDock(
                current = current,
                recording = recording.active,
                onSelect = ::go,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Lifted 100 dp while the dock is visible so messages do not cover it, and 20 dp
        // otherwise.
        SnackbarHost(
            snackbar,
            modifier = Modifier.align(Alignment.BottomCenter)
                .padding(bottom = if (showDock) 100.dp else 20.dp)
                .padding(horizontal = 18.dp),
        )
    }

    // Composed after the main Box, so the overlay draws above the screens and dock. The track list
    // is rebuilt from localTracks on each recomposition, and opening a track closes the overlay
    // before pushing DETAIL.
    if (showMyMap) {
        val mine = vm.myMapTracks(localTracks)
        FullMapScreen(
            tracks = mine,
            userId = user?.id,
            isAdmin = user?.isAdmin == true,
            title = "Мои треки",
            onDeleteTrack = { vm.deleteLocal(it) },
            onClose = { showMyMap = false },
            onOpenTrack = { track ->
                showMyMap = false
                openTrack(track)
            },
        )
    }
}

/**
 * Lays out five equal-weight slots: four DockItems plus a centre record button built separately,
 * so the record slot never shows the active highlight. All taps go through onSelect, which is go
 * in AppRoot, so repeated taps on the current tab do nothing.
 */
@Composable
private fun BottomDock(
    current: Dest,
    recording: Boolean,
    onSelect: (Dest) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = TrailTheme.palette
    Box(
        modifier.fillMaxWidth()
            .background(p.background.copy(alpha = 0.98f))
            .border(1.dp, p.border.copy(alpha = 0.5f))
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DockItem(Dest.HOME, "Главная", Icons.Rounded.Home, current, onSelect, Modifier.weight(1f))
            DockItem(Dest.MAP, "Карта", Icons.Rounded.Map, current, onSelect, Modifier.weight(1f))
            // Center record button.
            Column(
                Modifier.weight(1f).clickable { onSelect(Dest.RECORD) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 50 dp circle whose colour, icon and label switch to the danger style while a
                // recording is active.
                Box(
                    Modifier.size(50.dp).clip(CircleShape)
                        .background(if (recording) p.danger else p.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (recording) Icons.Rounded.PlayArrow else Icons.Rounded.Add,
                        "Запись",
                        modifier = Modifier.size(25.dp),
                        tint = TrailColors.ink,
                    )
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    if (recording) "Идёт" else "Запись",
                    color = if (recording) p.danger else p.accent,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            DockItem(Dest.COMMUNITY, "Люди", Icons.Rounded.Explore, current, onSelect, Modifier.weight(1f))
            DockItem(Dest.PROFILE, "Профиль", Icons.Rounded.Person, current, onSelect, Modifier.weight(1f))
        }
    }
}

/**
 * Highlights the item in accent colour with a semibold label only when current equals its own
 * dest; otherwise it uses the secondary text colour.
 */
@Composable
private fun DockItem(
    dest: Dest,
    label: String,
    icon: ImageVector,
    current: Dest,
    onSelect: (Dest) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = TrailTheme.palette
    val active = current == dest
    Column(
        modifier.clickable { onSelect(dest) }.padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, label, modifier = Modifier.size(22.dp), tint = if (active) p.accent else p.textSecondary)
        Spacer(Modifier.height(3.dp))
        Text(
            label,
            color = if (active) p.accent else p.textSecondary,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
