/*
 * Turns one touch gesture into remote pointer input: the press takes focus if the keyboard is
 * enabled, then either holds a left or right button while dragging, or turns drag distance into
 * wheel steps. Buttons are always released at the end.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal suspend fun AwaitPointerEventScope.remoteTouchGestures(
    keyboardEnabled: Boolean,
    focus: FocusRequester,
    mode: RemoteTouchMode,
    input: RemoteControlInput,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    if (keyboardEnabled) focus.requestFocus()
    var touch = down.position
    try {
        if (mode == RemoteTouchMode.SCROLL) {
            // If the first move fails, the gesture stops before any wheel events, and the finally
            // block still releases buttons.
            if (!input.move(touch.x, touch.y, size.width, size.height)) return
            // One wheel step per 48dp of drag; fractional steps carry over to the next event.
            val pixels = 120f / 48.dp.toPx()
            var xPart = 0f
            var yPart = 0f
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                val delta = change.position - touch
                touch = change.position
                event.changes.forEach { it.consume() }
                if (!change.pressed) break
                // The axes cross: horizontal drag feeds the first wheel value with its sign
                // flipped, and vertical drag feeds the second.
                yPart += -delta.x * pixels
                xPart += delta.y * pixels
                // At density 2, 48dp is 96px, so pixels is 1.25. A 10px drag adds 12.5, which
                // rounds to 13 and leaves -0.5 for the next event.
                val wholeY = yPart.roundToInt()
                val wholeX = xPart.roundToInt()
                yPart -= wholeY
                xPart -= wholeX
                if (wholeY != 0 || wholeX != 0) {
                    // Wheel events stay at the first touch point, not at the moving finger.
                    input.wheel(wholeY, wholeX, down.position.x, down.position.y, size.width, size.height)
                }
            }
        } else {
            val button = if (mode == RemoteTouchMode.RIGHT_CLICK) "right" else "left"
            if (!input.button(button, true, touch.x, touch.y, size.width, size.height)) return
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                touch = change.position
                event.changes.forEach { it.consume() }
                if (!change.pressed) break
                input.move(touch.x, touch.y, size.width, size.height)
            }
            // The release is sent at the last seen position, even if the pointer disappeared.
            input.button(button, false, touch.x, touch.y, size.width, size.height)
        }
    } finally {
        input.releaseButtons()
    }
}
