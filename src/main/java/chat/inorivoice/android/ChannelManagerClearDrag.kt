/*
 * Bundles the drag source, start order, target and scroll direction states into a no-argument
 * callback that hands them all to clearDrag.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ChannelManagerClearDrag(
    private val dragSource: MutableState<ChannelOrderRow?>,
    private val dragStartOrder: MutableState<List<Int>?>,
    private val dragTarget: MutableState<ChannelOrderRow?>,
    private val scrollDirection: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        dragSource.clearDrag(dragStartOrder, dragTarget, scrollDirection)
    }
}
