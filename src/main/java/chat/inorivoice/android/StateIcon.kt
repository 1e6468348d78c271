/*
 * Renders a 24dp icon for the mic, headphone and camera state pairs. It always shows the base
 * glyph and marks "off" states with a diagonal stroke drawn over it. The icon argument picks both
 * the glyph and whether the stroke is shown, and the stroke length animates between states unless
 * reduced motion is set.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Draws the base icon of a state pair and animates a diagonal stroke over it for the "off" states. */
@Composable
internal fun StateIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Every off variant resolves to its on glyph, so toggling state never swaps the vector;
    // volumeOff and headphoneOff both draw headphones.
    val drawnIcon =
        when (icon) {
            InoriIcons.mic, InoriIcons.micOff -> InoriIcons.mic
            InoriIcons.headphones, InoriIcons.volumeOff, InoriIcons.headphoneOff -> InoriIcons.headphones
            InoriIcons.videocam, InoriIcons.videocamOff -> InoriIcons.videocam
            else -> icon
        }
    // Only these four icons raise the stroke; any other icon passes through with no stroke.
    val disabledState =
        icon == InoriIcons.micOff ||
            icon == InoriIcons.volumeOff ||
            icon == InoriIcons.headphoneOff ||
            icon == InoriIcons.videocamOff
    val reduceMotion = LocalReducedMotion.current
    // Runs from 0 to 1 in 160 ms when an off icon arrives and back to 0 when it leaves; reduced
    // motion makes the duration zero.
    val disabledStroke = animateFloatAsState(
        targetValue = if (disabledState) 1f else 0f,
        animationSpec = tween(if (reduceMotion) 0 else 160, easing = FastOutSlowInEasing),
        label = "icon-disabled-stroke",
    )
    // With reduced motion the stroke is either absent or full length, with nothing in between.
    val disabledProgress = if (reduceMotion) {
        if (disabledState) 1f else 0f
    } else {
        disabledStroke.value
    }
    Icon(
        imageVector = drawnIcon,
        contentDescription = contentDescription,
        modifier =
            modifier
                .size(24.dp)
                .drawWithContent {
                    drawContent()
                    if (drawnIcon != icon || disabledProgress > 0f) {
                        // Stroke geometry is laid out on the icon's centered 24-unit grid.
                        val unit = size.minDimension / 24f
                        val left = (size.width - 24f * unit) / 2f
                        val top = (size.height - 24f * unit) / 2f
                        if (disabledProgress > 0f) {
                            // Grows from grid point (3,3) toward (21,21) in proportion to
                            // progress, so at 0.5 it ends at (12,12).
                            drawLine(
                                color = tint,
                                start = Offset(left + 3f * unit, top + 3f * unit),
                                end = Offset(
                                    left + (3f + 18f * disabledProgress) * unit,
                                    top + (3f + 18f * disabledProgress) * unit,
                                ),
                                strokeWidth = 1.8f * unit,
                                cap = StrokeCap.Round,
                            )
                        }
                    }
                },
        tint = tint,
    )
}
