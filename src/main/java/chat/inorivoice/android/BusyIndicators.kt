/*
 * Both composables read LocalReducedMotion.current and pick either the animated Material 3
 * indicator or a static Canvas drawing in the same colours. Only the static path sets its own
 * size, and it uses progressSemantics() so it still reports indeterminate progress to
 * accessibility services.
 */
package chat.inorivoice.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.progressSemantics
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A reduced-motion-aware replacement for `LinearProgressIndicator()`. When reduced motion is requested,
 * a static bar with a centered block is drawn instead of the animated indicator.
 */
@Composable
fun BusyBar(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = MaterialTheme.colorScheme.surfaceVariant,
) {
    // When reduced motion is off, the caller's modifier reaches the Material indicator unchanged,
    // so the 240 dp by 4 dp sizing applies only to the static bar.
    if (!LocalReducedMotion.current) {
        LinearProgressIndicator(modifier = modifier, color = color, trackColor = trackColor)
    } else {
        Canvas(
            modifier = modifier
                .width(240.dp)
                .height(4.dp)
                .progressSemantics(),
        ) {
            drawRect(color = trackColor)
            // The block is 24% of the track width and centred. For example, a 240 px track gives a
            // 57.6 px block starting at (240 − 57.6) / 2 = 91.2 px.
            val barWidth = size.width * 0.24f
            drawRect(
                color = color,
                topLeft = Offset((size.width - barWidth) / 2f, 0f),
                size = Size(barWidth, size.height),
            )
        }
    }
}

/**
 * A reduced-motion-aware replacement for indeterminate `CircularProgressIndicator`. When reduced motion is
 * requested, a static ring with a fixed arc is drawn in a 40 dp box instead of the animated indicator.
 */
@Composable
fun BusySpinner(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    strokeWidth: Dp = 4.dp,
) {
    if (!LocalReducedMotion.current) {
        CircularProgressIndicator(modifier = modifier, color = color, strokeWidth = strokeWidth)
    } else {
        // The ring's track colour always comes from the theme, unlike BusyBar, where the caller
        // can set it.
        val track = MaterialTheme.colorScheme.surfaceVariant
        Canvas(modifier = modifier.size(40.dp).progressSemantics()) {
            // The stroke is capped at the box's smaller side so the inset and arc size never go
            // negative. For example, an 8 px stroke in an 80 px box gives an inset of 4 and a 72
            // by 72 arc.
            val stroke = strokeWidth.toPx().coerceAtMost(size.minDimension)
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val style = Stroke(width = stroke)
            drawOval(
                color = track,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = style,
            )
            // The arc starts at 12 o'clock (−90°) and sweeps 95° clockwise, drawn over the full
            // track ring.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 95f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = style,
            )
        }
    }
}
