/*
 * Turns double taps into writes on shared scale and pan state; whatever draws the image reads
 * those states, so it rezooms and recenters without any further call.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Any scale above 1f counts as zoomed and returns to 1f, while 1f or below, such as 0.8f, jumps to
 * 2.5f.
 */
internal class ImageViewerTapHandler(
    private val scale: MutableFloatState,
    private val pan: MutableState<Offset>,
) : PointerInputEventHandler {
    // Double tap toggles between the fitted size and 2.5x zoom, and recenters the image.
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(onDoubleTap = {
            scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
            pan.value = Offset.Zero
        })
}
