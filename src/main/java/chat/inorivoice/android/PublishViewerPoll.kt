/*
 * Hands on the selection, the viewers, and a supplier of the watched user and its screen consumer
 * id, and applies the returned display.
 */
package chat.inorivoice.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Publishes the viewers of the currently watched screen and updates the viewer state on the main thread.
internal suspend fun VoiceEngine.publishViewerPoll(selected: Pair<Int, String?>, viewers: List<Int>) {
    publishCurrentScreenViewers(
        selected,
        { watching to consumers["$watching:screen"]?.id },
        viewers,
    ) { display ->
        withContext(Dispatchers.Main) {
            display?.let { screenViewers = it }
            // A null display marks viewers as unavailable.
            viewersAvailable = display != null
        }
    }
}
