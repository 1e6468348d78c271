/*
 * Starts one coroutine per expanded sidebar directory in the receiver scope, so their loads run
 * concurrently rather than in sequence.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadExpandedDirectories(
    private val sidebar: ChannelDiscussionSidebar
) {
    operator fun CoroutineScope.invoke() {
        sidebar.expandedDirectories().forEach { directoryState ->
            launch { directoryState.load() }
        }
    }
}
