/*
 * Shows the watched screen's media in a black, clipped box and pins a badge to its top-left
 * corner. The caller holds the chrome and controlsTouched states, and this box changes them in
 * place. While controlling is true the box ignores taps.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun ScreenWatchViewport(
  bounds: Modifier,
  controlling: Boolean,
  fullscreen: Boolean,
  toggleControlsLabel: String,
  expandLabel: String,
  chrome: MutableState<Boolean>,
  controlsTouched: MutableState<Boolean>,
  onFullscreen: (Boolean) -> Unit,
  media: @Composable () -> Unit,
  badge: @Composable () -> Unit,
) {
  // Clipping keeps media larger than bounds from drawing outside the viewport.
  Box(
    modifier = bounds
      .clipToBounds()
      .background(Color.Black)
      .testTag("screen-video-viewport")
      .clickable(
        enabled = !controlling,
        onClickLabel = if (fullscreen) toggleControlsLabel else expandLabel,
        // In fullscreen a tap toggles the chrome; otherwise it enters fullscreen.
        onClick = remember(fullscreen, chrome, controlsTouched, onFullscreen) {
          {
            if (fullscreen) {
              chrome.value = !chrome.value
              // controlsTouched is reset on every chrome flip, whether the chrome is being shown
              // or hidden.
              controlsTouched.value = false
            } else {
              onFullscreen(true)
            }
          }
        },
      ),
    contentAlignment = Alignment.Center,
  ) {
    // Media is drawn first, so the badge box that follows is layered on top of it.
    media()
    // With the chrome shown in fullscreen the badge moves down to 54 dp, which is 6 dp more than
    // the 48 dp row height in ScreenWatchHeading; otherwise it sits 8 dp from the top.
    Box(
      modifier = Modifier
        .align(Alignment.TopStart)
        .padding(start = 8.dp, top = if (fullscreen && chrome.value) 54.dp else 8.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      badge()
    }
  }
}
