/*
 * Dismisses a dialog on a tap by calling the callback held in the State passed to the constructor.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Dismisses the dialog on any tap.
internal class BottomSurfaceDialogTapHandler(
    private val dismiss: State<() -> Unit>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The value is read at each tap, so it calls the callback the State holds at that moment.
        detectTapGestures(onTap = { dismiss.value() })
    }
}
