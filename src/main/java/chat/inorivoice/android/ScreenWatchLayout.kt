/*
 * Lays out a screen-watching view made of a video surface, a heading, a members area and a
 * controls area, and switches between a fullscreen overlay and a windowed layout. The windowed
 * layout is side by side when the space is wide and stacked otherwise. The video, badge and
 * controls are wrapped in movable content, so switching branches moves them instead of recreating
 * them. In fullscreen, a launched effect hides the heading and controls after an
 * accessibility-adjusted timeout. The caller owns the fullscreen flag and changes it through
 * onFullscreen.
 */
package chat.inorivoice.android

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun ScreenWatchLayout(
    modifier: Modifier = Modifier,
    fullscreen: Boolean = false,
    onFullscreen: (Boolean) -> Unit = {},
    title: String = "",
    expandLabel: String = "全屏",
    collapseLabel: String = "退出全屏",
    toggleControlsLabel: String = "显示或隐藏控制",
    aspect: Float = 16f / 9f,
    controlling: Boolean = false,
    pictureInPicture: (() -> Unit)? = null,
    pictureInPictureLabel: String = "",
    keepControlsVisible: Boolean = false,
    video: @Composable () -> Unit,
    members: @Composable () -> Unit = {},
    badge: @Composable () -> Unit = {},
    fullscreenSources: @Composable () -> Unit = {},
    controls: @Composable () -> Unit,
) {
    // movableContentOf is remembered once, so it reads the newest lambda through this state.
    // Without it, later recompositions would keep running the first video lambda passed in.
    val latestVideo = rememberUpdatedState(video)
    val videoContent = remember { movableContentOf { latestVideo.value() } }
    val latestBadge = rememberUpdatedState(badge)
    val badgeContent = remember { movableContentOf { latestBadge.value() } }
    val latestControls = rememberUpdatedState(controls)
    val controlsContent = remember { movableContentOf { latestControls.value() } }
    // Keyed on fullscreen, so every entry into or exit from fullscreen makes the chrome visible
    // again, clears the touched flag and restarts the hide timer.
    val chromeState = remember(fullscreen) { mutableStateOf(true) }
    var chromeVisible by chromeState
    val touchedState = remember(fullscreen) { mutableStateOf(false) }
    var controlsTouched by touchedState
    // Not keyed; these flags are only set by the onFocusChanged modifiers on the fullscreen
    // overlay surfaces.
    var headingFocused by remember { mutableStateOf(false) }
    var controlsFocused by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The platform manager is used for the touch exploration check. The Compose manager below is
    // used only for the timeout.
    val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    val accessibilityManager = LocalAccessibilityManager.current
    // Falls back to 4000 ms when no manager is present. Otherwise the user's accessibility timeout
    // setting may lengthen it.
    val chromeTimeout = accessibilityManager?.calculateRecommendedTimeoutMillis(
        4_000,
        containsIcons = true,
        containsText = true,
        containsControls = true,
    ) ?: 4_000L
    // Any change to these keys cancels the running block, including a pending delay, and starts it
    // again. A touch or focus change during the wait therefore stops the hide.
    LaunchedEffect(
        fullscreen,
        chromeVisible,
        controlsTouched,
        controlling,
        keepControlsVisible,
        headingFocused,
        controlsFocused,
        chromeTimeout,
    ) {
        // Controlling or keepControlsVisible forces the chrome visible in both layouts and
        // schedules no hide.
        if (controlling || keepControlsVisible) {
            chromeVisible = true
            return@LaunchedEffect
        }
        // Auto-hide is scheduled only in fullscreen with nothing touched or focused. Once
        // controlsTouched is set, it stays set until fullscreen changes, so auto-hide stays off
        // until then.
        if (fullscreen && chromeVisible && !controlsTouched && !headingFocused &&
            !controlsFocused && !accessibility.isTouchExplorationEnabled
        ) {
            delay(chromeTimeout)
            // Touch exploration is checked again because it can be switched on during the delay.
            if (!accessibility.isTouchExplorationEnabled) chromeVisible = false
        }
    }
    BoxWithConstraints(
        modifier
            .background(if (fullscreen) Color.Black else MaterialTheme.colorScheme.background),
    ) {
        // Wide needs landscape and at least 480 dp of width. For example, 800×400 is wide, but
        // 460×300 stays stacked.
        val wideLayout = maxWidth > maxHeight && maxWidth >= 480.dp
        // NaN, infinite, zero or negative aspect values fall back to 16:9, which avoids dividing
        // by zero below.
        val safeAspect = aspect.takeIf { it.isFinite() && it > 0f } ?: (16f / 9f)
        // 112 dp is held back and the stacked video is capped at 55% of the rest. For 360×640 dp
        // at 16:9: 360/1.78 = 202.5 and (640−112)×0.55 = 290.4, so the height is 202.5. At a
        // height of 300: (300−112)×0.55 = 103.4 wins. Below 112 dp the cap becomes 0.
        val topLimit = maxHeight - 112.dp
        val videoHeightLimit = topLimit * 0.55f
        val stackedVideoHeight = minOf(maxWidth / safeAspect, videoHeightLimit.coerceAtLeast(0.dp))
        // Takes a modifier so each branch sizes the same surface. A tap in fullscreen shows or
        // hides the chrome, a tap in the window enters fullscreen, and taps are ignored while
        // controlling.
        val video = @Composable { surfaceModifier: Modifier ->
            ScreenWatchViewport(
                bounds = surfaceModifier,
                controlling = controlling,
                fullscreen = fullscreen,
                toggleControlsLabel = toggleControlsLabel,
                expandLabel = expandLabel,
                chrome = chromeState,
                controlsTouched = touchedState,
                onFullscreen = onFullscreen,
                media = videoContent,
                badge = badgeContent,
            )
        }
        // The heading's action toggles fullscreen in both directions.
        val heading = @Composable {
            ScreenWatchHeading(
                title = title,
                fullscreen = fullscreen,
                pictureInPicture = pictureInPicture,
                onFullscreen = { onFullscreen(!fullscreen) },
                pictureInPictureLabel = pictureInPictureLabel,
                collapseLabel = collapseLabel,
                expandLabel = expandLabel,
            )
        }
        if (fullscreen) {
            video(Modifier.fillMaxSize())
            // When hidden, the heading and controls leave composition entirely rather than being
            // drawn transparent.
            if (chromeVisible) {
                // hasFocus is true while any child inside the focus group holds focus, which
                // pauses auto-hide.
                Surface(
                    Modifier
                        .align(Alignment.TopCenter)
                        .onFocusChanged { headingFocused = it.hasFocus }
                        .focusGroup(),
                    color = Color.Black.copy(alpha = 0.78f),
                    contentColor = Color.White,
                ) {
                    heading()
                }
                Surface(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .testTag("screen-watch-controls")
                        .onFocusChanged { controlsFocused = it.hasFocus }
                        .focusGroup()
                        .pointerInput(Unit) {
                            // Any press on the controls keeps the chrome from auto-hiding.
                            awaitPointerEventScope {
                                while (true) {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    if (event.type == PointerEventType.Press) controlsTouched = true
                                }
                            }
                        },
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                ) {
                    // Only horizontal and bottom insets apply because this surface is docked at
                    // the bottom.
                    Column(
                        Modifier.windowInsetsPadding(
                            WindowInsets.safeDrawing
                                .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                        ),
                    ) {
                        // Source choices appear above the controls only in fullscreen.
                        fullscreenSources()
                        controlsContent()
                    }
                }
            }
        } else Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            heading()
            // Wide: the video takes the remaining width, beside a fixed 180 dp members column.
            if (wideLayout) {
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    video(Modifier.weight(1f).fillMaxHeight())
                    Box(
                        Modifier
                            .width(180.dp)
                            .fillMaxHeight()
                            .testTag("screen-watch-members"),
                        contentAlignment = Alignment.TopStart,
                    ) { members() }
                }
            } else {
                // Stacked: the video gets the computed fixed height, and the members box takes
                // whatever vertical space is left through its weight.
                video(Modifier.fillMaxWidth().height(stackedVideoHeight))
                Box(
                    Modifier.weight(1f).fillMaxWidth().testTag("screen-watch-members"),
                    contentAlignment = Alignment.TopStart,
                ) { members() }
            }
            // The windowed controls ignore chromeVisible, so they are always shown here.
            Surface(
                Modifier
                    .fillMaxWidth()
                    .testTag("screen-watch-controls"),
                color = MaterialTheme.colorScheme.surface,
            ) { controlsContent() }
        }
    }
}
