/*
 * Stops watching only when the given owner matches the one from watchedAdvancedScreen, or else
 * watching, and stillCurrent holds on the main thread; returns true only then.
 */
package chat.inorivoice.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun VoiceEngine.stopWatchCheck(
    expectedOwner: Int,
    stillCurrent: () -> Boolean,
): Boolean {
    // Non-positive owners are never matched.
    if (expectedOwner <= 0 ||
        (watchedAdvancedScreen?.publisherId ?: watching) != expectedOwner
    ) return false
    if (!withContext(Dispatchers.Main) { stillCurrent() }) return false
    stopWatchInternal()
    return true
}
