/*
 * The phone root: a scaffold with the snackbar host. While a saved session is restored (or its
 * restore failed) the startup screen shows; otherwise MobileRootContent, which is the sign-in
 * form when signed out and the home with its pages when signed in. MobileRoot holds the
 * navigation state those layers share (the open sheets, the quick switcher's sequence, the last
 * home tab, where settings was opened from, the page exits) and shows the sheets the flags ask
 * for (the channel details sheet leads on to search, pins, the thread directory, private
 * discussions or a new thread); the reconnect banner sits in the header area, the floating
 * account bar under the home list, and the update prompt above all. back, mobileRootBack and
 * navigateBack leave the page.
 */
package chat.inorivoice.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

/** The bottom inset the home list leaves free under the floating account bar. */
val localNavigationListBottom = compositionLocalOf { 0.dp }

@Composable
fun MobileRoot(m: InoriModel, snack: SnackbarHostState) {
    val account = m.accountGeneration
    val addServer = remember(account) { mutableStateOf(false) }
    val directory = remember(account) { mutableStateOf(false) }
    val menu = remember(account) { mutableStateOf(false) }
    val details = remember(account) { mutableStateOf(false) }
    val search = remember(account) { mutableStateOf(false) }
    val pins = remember(account) { mutableStateOf(false) }
    val threads = remember(account) { mutableStateOf(false) }
    val discussions = remember(account) { mutableStateOf(false) }
    val createThread = remember(account) { mutableStateOf(false) }
    val watchExpanded = remember(account) { mutableStateOf(false) }
    // 0 means closed; each open takes the next sequence number, so the dialog starts fresh.
    val quickSwitch = remember(account) { mutableStateOf(0L) }
    val quickSequence = remember { mutableLongStateOf(0L) }
    val lastHome = rememberSaveable(account) { mutableStateOf("home") }
    val settingsOrigin = rememberSaveable(account) { mutableStateOf("channels") }
    val exit = rememberPageExit()
    val profileSettingsExit = rememberPageExit()
    val quickEntry = rememberMessageCollectionSurface(m, "quick-entry")
    val backEntry = rememberMessageCollectionSurface(m, "back")
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val root = m.page == "channels" && m.tab in listOf("home", "friends")
    val settingsOverProfile = m.loggedIn && m.page == "settings" && m.tab == "you"
    val watchFullscreen = m.page == "voice" && watchExpanded.value
    // The page settings was opened from, so that back returns there.
    val shownPage = remember { arrayOf(m.page) }
    SideEffect {
        if (m.page == "settings" && shownPage[0] != "settings") settingsOrigin.value = shownPage[0]
        shownPage[0] = m.page
    }
    LaunchedEffect(m.tab) { if (m.tab in listOf("home", "friends")) lastHome.value = m.tab }
    LaunchedEffect(m.page, m.channel) { if (m.page == "chat") m.noteRecentChannel(m.channel) }
    BackHandler(m.loggedIn && !root) {
        back(settingsOverProfile, profileSettingsExit, exit, backEntry, keyboard, focus, m, settingsOrigin, lastHome)
    }
    // The voice page hosts its own snackbar, above its call controls.
    Scaffold(snackbarHost = { if (m.page != "voice") SnackbarHost(snack) }) { insets ->
        if (m.starting || m.startupFailed) StartupScreen(m)
        else Box(Modifier.fillMaxSize()) {
            MobileRootContent(
                m, m.loggedIn, exit, settingsOverProfile, watchFullscreen,
                if (m.page == "chat" && m.thread != null) m.channel else null,
                backEntry, keyboard, focus, settingsOrigin,
                m.tab == "you" && (m.page == "channels" || settingsOverProfile), profileSettingsExit,
                addServer, directory, menu, quickEntry, quickSwitch, quickSequence, lastHome, details, search,
                if (settingsOverProfile) "profile" else if (m.page == "channels") m.tab else m.page,
                snack, watchExpanded,
            )(insets)
            if (m.loggedIn) {
                if (root) YouBar(m, Modifier.align(Alignment.BottomCenter).padding(bottom = insets.calculateBottomPadding()))
                Box(Modifier.fillMaxWidth().padding(insets).padding(8.dp)) { ConnectionRecoveryStatus(m) }
            }
        }
    }
    if (m.loggedIn) {
        val sequence = quickSwitch.value
        if (sequence != 0L) key(sequence) {
            QuickChannelSwitcher(m, { quickSwitch.value == sequence }) { quickSwitch.value = 0L }
        }
        if (menu.value) ActionsSheet(m) { menu.value = false }
        if (addServer.value) ActionsSheet(m, addServerOnly = true) { addServer.value = false }
        if (directory.value) DirectorySheet(m) { directory.value = false }
        if (search.value) SearchSheet(m) { search.value = false }
        if (details.value) ConversationDetailsSheet(
            m, { details.value = false; search.value = true }, { details.value = false; pins.value = true },
            { details.value = false; threads.value = true }, { details.value = false; discussions.value = true },
            { details.value = false; createThread.value = true },
        ) { details.value = false }
        if (pins.value) PinnedMessagesSheet(m) { pins.value = false }
        if (threads.value) ThreadDirectorySheet(m, m.channel, false) { threads.value = false }
        if (discussions.value) PrivateDiscussions(m) { discussions.value = false }
        if (createThread.value) StandaloneThreadForm(m) { createThread.value = false }
    }
    UpdatePrompt(m)
}

/** Leaves the shown page with its slide-out: the settings sheet over the profile, or the page. */
internal fun back(
    settingsOverProfile: Boolean, profileSettingsExit: PageExit, exit: PageExit, backEntry: MessageCollectionSurface,
    keyboard: SoftwareKeyboardController?, focus: FocusManager, m: InoriModel, settingsOrigin: MutableState<String>,
    lastHome: MutableState<String>,
) {
    if (!backEntry.current()) return
    (if (settingsOverProfile) profileSettingsExit else exit).back {
        navigateBack(backEntry, keyboard, focus, m, settingsOrigin, lastHome)
    }
}

internal fun mobileRootBack(
    settingsOverProfile: Boolean, profileSettingsExit: PageExit, exit: PageExit, backEntry: MessageCollectionSurface,
    keyboard: SoftwareKeyboardController?, focus: FocusManager, m: InoriModel, settingsOrigin: MutableState<String>,
    lastHome: MutableState<String>,
) = back(settingsOverProfile, profileSettingsExit, exit, backEntry, keyboard, focus, m, settingsOrigin, lastHome)

/**
 * Goes one step up at once: settings returns to the page it was opened from, a thread to its
 * channel, any other page to the home list last shown (home or friends).
 */
internal fun navigateBack(
    backEntry: MessageCollectionSurface, keyboard: SoftwareKeyboardController?, focus: FocusManager, m: InoriModel,
    settingsOrigin: MutableState<String>, lastHome: MutableState<String>,
) {
    if (!backEntry.current()) return
    keyboard?.hide()
    focus.clearFocus()
    when {
        m.page == "settings" -> m.setPage(settingsOrigin.value.takeIf { it in listOf("chat", "voice") } ?: "channels")
        m.page == "chat" && m.thread != null -> m.openChannel(m.channel)
        else -> m.setTab(lastHome.value)
    }
}
