/*
 * Draws the mobile screen inside the scaffold insets. It shows the login form when signed out.
 * Signed in, it stacks three layers: the home/friends root list, which stays composed the whole
 * time; a foreground column holding the current page with its header, swipe-back and motion; and,
 * when settings is opened over the profile, a settings sheet on top. The MutableState fields
 * belong to the caller. Header and page callbacks only write to them, and MobileRootBody receives
 * them too. Saved state for chat pages lives in a saveable state holder, which is trimmed to the
 * most recently visited pages.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.LinkedHashSet

/**
 * Bundles the navigation values and shared flags for one frame so that invoke can pass them to
 * every layer without long parameter lists at each call.
 */
internal class MobileRootContent(
    private val m: InoriModel,
    private val floatingAccount: Boolean,
    private val exit: PageExit,
    private val settingsOverProfile: Boolean,
    private val watchFullscreen: Boolean,
    private val parentChannel: Int?,
    private val backEntry: MessageCollectionSurface,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val settingsOrigin: MutableState<String>,
    private val profilePage: Boolean,
    private val profileSettingsExit: PageExit,
    private val addServer: MutableState<Boolean>,
    private val directory: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val quickEntry: MessageCollectionSurface,
    private val quickSwitch: MutableState<Long>,
    private val quickSequence: MutableLongState,
    private val lastHome: MutableState<String>,
    private val details: MutableState<Boolean>,
    private val search: MutableState<Boolean>,
    private val foregroundPage: String,
    private val snack: SnackbarHostState,
    private val watchExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(insets: PaddingValues) {
        // Both the holder and the recency set are keyed on login status and account generation.
        // Signing out or changing account therefore drops every saved chat page state, and the two
        // reset together so they stay in step.
        val holder = key(m.loggedIn, m.accountGeneration) { rememberSaveableStateHolder() }
        val retainedPages = remember(m.loggedIn, m.accountGeneration) { LinkedHashSet<String>() }
        // Names the current chat page. Channel 5 with no thread gives "chat:5:0", and thread 12 in
        // that channel gives "chat:5:12".
        val activePageKey = "chat:${m.channel}:${m.thread?.id() ?: 0}"
        // Keep saved state for at most 8 recently visited chat pages.
        SideEffect {
            // The set is only touched while a chat page is showing. SideEffect runs after a
            // composition commits, so this bookkeeping reflects the frame that was actually
            // applied.
            if (m.page == "chat") {
                // Removing the key and then adding it moves it to the end of the LinkedHashSet's
                // insertion order. The first element is then always the least recently visited
                // page.
                retainedPages.remove(activePageKey)
                retainedPages.add(activePageKey)
                // When a ninth distinct page arrives, the oldest key is evicted and its saved
                // state is freed from the holder, so only eight remain.
                while (retainedPages.size > 8) {
                    val stale = retainedPages.first()
                    retainedPages.remove(stale)
                    holder.removeState(stale)
                }
            }
        }
        val direction = LocalLayoutDirection.current
        // With a floating account bar, the bottom inset is left out of the viewport padding. It is
        // handed to the root list through localNavigationListBottom instead, and that value is
        // 0.dp otherwise.
        val viewportInsets = if (floatingAccount) {
            PaddingValues(
                start = insets.calculateStartPadding(direction),
                top = insets.calculateTopPadding(),
                end = insets.calculateEndPadding(direction),
                bottom = 0.dp
            )
        } else insets
        // All of the insets are consumed even when the bottom one was not applied as padding, so
        // children do not pad for them again. Clipping keeps sliding pages inside the viewport.
        Box(
            Modifier.fillMaxSize().padding(viewportInsets).consumeWindowInsets(insets).clipToBounds()
                .testTag("mobile-content"),
            contentAlignment = Alignment.TopStart
        ) {
            if (m.loggedIn) {
                val visible = m.page == "channels" && m.tab in listOf("home", "friends")
                // The root body stays in composition while other pages are in front. It is marked
                // inactive instead of being removed, so its state survives navigation.
                Box(Modifier.fillMaxSize().inactivePage(!visible)) {
                    CompositionLocalProvider(
                        localNavigationListBottom provides
                            if (floatingAccount) insets.calculateBottomPadding() else 0.dp
                    ) {
                        MobileRootBody(
                            m, addServer, directory, menu, quickEntry, quickSwitch, quickSequence, lastHome,
                            settingsOverProfile, profileSettingsExit, backEntry, keyboard, focus, settingsOrigin,
                            exit, details, search
                        )
                    }
                }
            }
            // The global header appears on every page except the home and friends root list.
            val showsGlobalHeader = m.loggedIn &&
                (m.page != "channels" || m.tab in listOf("you", "notifications"))
            // Dragging is off when settings covers the profile, because that layer has its own
            // swipe-back. It is also off during fullscreen watch.
            val canDragPage = m.loggedIn && !settingsOverProfile && !watchFullscreen && showsGlobalHeader
            Column(
                Modifier.fillMaxSize()
                    .then(
                        exit.swipeBack(canDragPage, parentChannel == null) {
                            navigateBack(backEntry, keyboard, focus, m, settingsOrigin, lastHome)
                        }
                    )
                    .then(
                        navigationMotion(
                            "profile".takeIf { profilePage } ?: "root".takeIf {
                                m.page == "channels" && m.tab in listOf("home", "friends")
                            } ?: "${m.page}:${m.tab}:${m.channel}:${m.thread?.id() ?: 0}",
                            exit = exit,
                            parent = parentChannel?.let { "chat:${m.tab}:$it:0" }
                        )
                    )
                    .then(exit.modifier())
                    .then(
                        if (m.page == "channels" && m.tab in listOf("home", "friends")) Modifier
                        else Modifier.background(MaterialTheme.colorScheme.background)
                    )
                    .testTag("mobile-active-page")
                    .inactivePage(settingsOverProfile),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            if (!m.loggedIn) Login(m)
            else if (!(m.page == "channels" && m.tab in listOf("home", "friends"))) {
                // Settings supplies its own back action, and fullscreen watch has no header.
                if (foregroundPage != "settings" && !watchFullscreen) {
                    MobileHeader(
                        m,
                        {
                            back(
                                settingsOverProfile, profileSettingsExit, exit, backEntry, keyboard, focus, m,
                                settingsOrigin, lastHome
                            )
                        },
                        { search.value = true },
                        { details.value = true },
                        { menu.value = true },
                        { openQuickSwitcher(quickEntry, quickSwitch, quickSequence) },
                        title = foregroundPage
                    )
                }
                when {
                    m.page == "voice" -> VoicePage(m, watchFullscreen, snack) { watchExpanded.value = it }
                    m.page == "chat" -> {
                        // The loading view only replaces an empty, thread-less channel. Once
                        // messages exist, ChatPage stays visible during a reload or after an
                        // error.
                        if (m.thread == null && m.messages.isEmpty() &&
                            (m.channelLoading || m.channelLoadError.isNotEmpty())
                        ) ChannelLoading(m)
                        else ChatPage(m, holder)
                    }
                    // Voice and chat pages win over a settings foreground because the when
                    // branches are checked in order. If no branch matches, only the header is
                    // drawn.
                    foregroundPage == "settings" -> SettingsHub(m) {
                        back(
                            settingsOverProfile, profileSettingsExit, exit, backEntry, keyboard, focus, m,
                            settingsOrigin, lastHome
                        )
                    }
                    m.tab == "you" -> OwnProfile(m)
                    m.tab == "notifications" -> Notifications(m)
                }
            }
            }
            // The sheet is drawn after the column, so it sits on top. Its swipe-back is always
            // enabled, and it animates as a forward move.
            if (settingsOverProfile) {
                Box(
                    Modifier.fillMaxSize()
                        .then(
                            profileSettingsExit.swipeBack(true) {
                                navigateBack(backEntry, keyboard, focus, m, settingsOrigin, lastHome)
                            }
                        )
                        .then(navigationMotion("profile-settings", root = true, exit = profileSettingsExit, parent = ""))
                        .then(profileSettingsExit.modifier())
                        .background(MaterialTheme.colorScheme.background)
                        .testTag("profile-settings-page"),
                    contentAlignment = Alignment.TopStart
                ) {
                    SettingsHub(m) {
                        back(
                            settingsOverProfile, profileSettingsExit, exit, backEntry, keyboard, focus, m,
                            settingsOrigin, lastHome
                        )
                    }
                }
            }
        }
    }
}
