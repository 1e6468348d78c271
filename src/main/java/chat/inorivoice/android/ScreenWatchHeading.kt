/*
 * Draws the single-row header for a watched screen: a title trimmed to one line, an optional
 * picture-in-picture button and a fullscreen toggle. The caller owns the fullscreen flag. Taps
 * only report the wanted state back through onFullscreen.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ScreenWatchHeading(
  fullscreen: Boolean,
  title: String,
  pictureInPicture: (() -> Unit)?,
  onFullscreen: (Boolean) -> Unit,
  pictureInPictureLabel: String,
  collapseLabel: String,
  expandLabel: String,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(48.dp)
      .padding(start = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Weight 1 gives the title only the width the buttons leave, so a long title is cut with an
    // ellipsis instead of pushing them off the row. In fullscreen it is drawn white rather than in
    // the theme's onBackground color.
    Text(
      text = title,
      color = if (fullscreen) Color.White else MaterialTheme.colorScheme.onBackground,
      style = MaterialTheme.typography.labelLarge,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.weight(1f),
    )
    // A null pictureInPicture leaves this button out entirely rather than showing it disabled.
    pictureInPicture?.let { action ->
      IconButton(onClick = action) { PictureInPictureIcon(pictureInPictureLabel, fullscreen) }
    }
    // The lambda is rebuilt whenever onFullscreen or fullscreen changes, so it always asks for the
    // opposite of the current state: false gives onFullscreen(true).
    IconButton(
      onClick = remember(onFullscreen, fullscreen) { { onFullscreen(!fullscreen) } },
      modifier = Modifier.testTag("screen-fullscreen-toggle"),
    ) {
      FullscreenToggleIcon(fullscreen, collapseLabel, expandLabel)
    }
  }
}

// White over the fullscreen video, the theme's content colour otherwise.
@Composable
private fun PictureInPictureIcon(label: String, fullscreen: Boolean) =
  Icon(Icons.Filled.PictureInPictureAlt, label, tint = if (fullscreen) Color.White else LocalContentColor.current)

// Fullscreen shows the close glyph with the collapse label; the window shows the fullscreen glyph.
@Composable
private fun FullscreenToggleIcon(fullscreen: Boolean, collapseLabel: String, expandLabel: String) =
  Icon(
    if (fullscreen) InoriIcons.close else InoriIcons.fullscreen,
    if (fullscreen) collapseLabel else expandLabel,
    tint = if (fullscreen) Color.White else LocalContentColor.current,
  )
