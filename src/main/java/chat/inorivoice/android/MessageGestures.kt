/*
 * Adds a swipe-to-reply gesture to a message row. Drag distance reported by
 * directionalHorizontalSwipe shifts the row left through a float offset state. Releasing at or
 * past 56dp without cancelling fires a haptic and the reply callback, and the row then snaps back
 * to zero.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

fun Modifier.replySwipe(messageId: Int, reply: () -> Unit): Modifier = composed {
    // Keyed on messageId, so a row reused for another message starts at zero offset.
    val offset = remember(messageId) { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // At density 2 this is 112px, and the drag is capped at 1.5 times that, so the row moves at
    // most 168px left.
    val threshold = with(density) { 56.dp.toPx() }
    val reducedMotion = LocalReducedMotion.current
    val haptic = LocalHapticFeedback.current
    // The latest reply lambda is read at drag end, so a recomposition with a new callback never
    // leaves the gesture calling an old one.
    val action = rememberUpdatedState(reply)
    // With reduced motion the row never moves on screen, yet drag end still compares the distance
    // to the threshold and can trigger the reply.
    this
        .offset { IntOffset(if (reducedMotion) 0 else offset.floatValue.roundToInt(), 0) }
        .then(
            directionalHorizontalSwipe(
                -1f,
                onDrag = { x, _ -> offset.floatValue = -x.coerceAtMost(threshold * 1.5f) },
                onStop = { x, _, _, canceled ->
                    if (!canceled && x >= threshold) {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        action.value()
                    }
                    offset.floatValue = 0f
                },
            )
        )
}
