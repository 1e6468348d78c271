/*
 * Follows one pointer from its first down and turns it into a horizontal swipe in the given
 * direction, reporting through callback states. The swipe is accepted only after it moves forward
 * past touch slop and start agrees. It is abandoned on backward or mostly vertical motion, a
 * second finger, consumption elsewhere or a detached layout. Once accepted, drag receives the
 * distance beyond slop and the width. stop receives the release velocity, or a cancel flag if the
 * loop exits any other way.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitDirectionalSwipe(
    direction: Float,
    coordinates: MutableState<LayoutCoordinates?>,
    start: State<() -> Boolean>,
    drag: State<(Float, Float) -> Unit>,
    stop: State<(Float, Float, Float, Boolean) -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Positions are mapped to root coordinates so the measured motion stays consistent even if the
    // element itself moves.
    val startCoordinates = coordinates.value?.takeIf { it.isAttached } ?: return
    val startPosition = startCoordinates.localToRoot(down.position)
    val velocity = VelocityTracker()
    velocity.addPosition(down.uptimeMillis, startPosition)

    val width = size.width.toFloat()
    var distance = 0f
    var accepted = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.isConsumed) break
            if (event.changes.count { it.pressed } > 1) break

            val currentCoordinates = coordinates.value?.takeIf { it.isAttached } ?: break
            val position = currentCoordinates.localToRoot(change.position)
            velocity.addPosition(change.uptimeMillis, position)
            val transverse = position - startPosition
            if (!accepted) {
                val forwardDistance = transverse.x * direction
                if (forwardDistance < -viewConfiguration.touchSlop) break
                if (
                    abs(transverse.y) > viewConfiguration.touchSlop &&
                    abs(transverse.y) >= abs(transverse.x)
                ) {
                    break
                }
                if (forwardDistance > viewConfiguration.touchSlop) {
                    if (!start.value()) break
                    accepted = true
                }
            }

            if (accepted) {
                // Slop is subtracted so dragging starts at zero: with direction 1, slop 8 and a 30
                // px forward move, distance is 22.
                distance = (transverse.x * direction - viewConfiguration.touchSlop).coerceAtLeast(0f)
                drag.value(distance, width)
                change.consume()
            }

            if (!change.pressed) {
                if (accepted) {
                    // Velocity is projected onto the swipe direction and divided by density,
                    // giving forward dp per second.
                    stop.value(distance, width, velocity.calculateVelocity().x * direction / density, false)
                    // Cleared so the finally block does not report a second, cancelled stop.
                    accepted = false
                }
                break
            }
        }
    } finally {
        // A swipe that ends without a normal release is reported as cancelled.
        if (accepted) stop.value(distance, width, 0f, true)
    }
}
