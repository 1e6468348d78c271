/*
 * Clears the new-messages flag whenever true arrives while messages are not detached; false values
 * change nothing.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ChatPageContent9Collector(
    private val model: InoriModel,
    private val hasNewMessages: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && !model.messagesDetached) {
            this.hasNewMessages.value = false
        }
    }
}
