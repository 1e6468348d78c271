/*
 * Drives long-press drag reordering of channel rows in a lazy list. A long press picks the row
 * under the pointer as the drag source. Each drag step moves a tracked pointer Y, refreshes the
 * drop target and sets an auto-scroll direction. Release submits the drop. The callbacks are held
 * as State values, so every event reads the latest lambda. Both cancel and end pass the shared
 * states to clearDrag.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ChannelManagerPointerHandler(
    private val list: LazyListState,
    private val canStartDrag: State<(ChannelOrderRow) -> Boolean>,
    private val pointerY: MutableFloatState,
    private val dragSource: MutableState<ChannelOrderRow?>,
    private val currentOrder: State<(ChannelOrderRow) -> List<Int>>,
    private val dragStartOrder: MutableState<List<Int>?>,
    private val updateDrop: State<() -> Unit>,
    private val dragTarget: MutableState<ChannelOrderRow?>,
    private val dropAfter: MutableState<Boolean>,
    private val scrollDirection: MutableIntState,
    private val submitDrop: State<(ChannelOrderRow, Int, Boolean) -> Unit>,
    private val edgeSize: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A drag starts only if a row lies under the press and canStartDrag accepts it; otherwise
        // dragSource stays null and later drag steps are ignored.
        val onDragStart: (Offset) -> Unit = { offset ->
            val pair = list.rowAt(offset.y)
            val first = pair?.first
            if (first != null && canStartDrag.value(first)) {
                pointerY.floatValue = offset.y
                dragSource.value = first
                val order = currentOrder.value(first)
                // This order snapshot is compared on release to detect a list that changed
                // mid-drag.
                dragStartOrder.value = order
                updateDrop.value()
            }
        }
        // Values are captured first because clearDrag receives these same states.
        val onDragEnd: () -> Unit = {
            val source = dragSource.value
            val target = dragTarget.value
            val after = dropAfter.value
            val startOrder = dragStartOrder.value
            dragSource.clearDrag(dragStartOrder, dragTarget, scrollDirection)
            if (source != null && target != null && currentOrder.value(source) == startOrder) {
                submitDrop.value(source, target.id, after)
            }
        }
        val onDragCancel = ChannelManagerClearDrag(dragSource, dragStartOrder, dragTarget, scrollDirection)
        detectDragGesturesAfterLongPress(onDragStart, onDragEnd, onDragCancel) { change, offset ->
            if (dragSource.value != null) {
                change.consume()
                // Drag offsets are deltas, so Y is accumulated from the press position.
                pointerY.floatValue = pointerY.floatValue + offset.y
                updateDrop.value()
                // Auto-scroll while the pointer is within edgeSize of the top or bottom.
                val current = pointerY.floatValue
                // With edgeSize 48 and height 1000, Y 30 gives -1, Y 990 gives 1, and Y 500 gives
                // 0.
                val direction = (if (current < edgeSize) -1 else if (current > size.height - edgeSize) 1 else 0)
                scrollDirection.intValue = direction
            }
        }
    }
}
