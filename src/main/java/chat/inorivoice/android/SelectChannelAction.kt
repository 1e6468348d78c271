/*
 * A click callback that writes target.channelId into directoryChannel, but only while
 * current(surface, stillCurrent) is true. Compose readers of that int state then recompose with
 * the new channel.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState

internal class SelectChannelAction(
    private val directoryChannel: MutableIntState,
    private val target: ForwardTarget,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean
) : () -> Unit {
    override fun invoke() {
        if (current(surface, stillCurrent)) {
            directoryChannel.intValue = target.channelId
        }
    }
}
