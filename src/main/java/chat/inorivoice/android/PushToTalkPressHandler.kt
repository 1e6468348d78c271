/*
 * Compose press callback that starts push-to-talk on a press when it is available, and always ends
 * it when the press finishes.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class PushToTalkPressHandler(
    private val available: Boolean,
    private val m: InoriModel,
) {
    suspend operator fun invoke(
        scope: PressGestureScope,
        offset: Offset,
    ) {
        if (available) m.pressToTalk()
        var released = false
        try {
            // False when the gesture is cancelled; the finally block still runs if the coroutine
            // is cancelled.
            released = scope.tryAwaitRelease()
        } finally {
            m.releaseToTalk(released)
        }
    }
}
