/*
 * Sets the new screen list on the main thread, then stops watching or sharing a screen that has
 * left the list.
 */
package chat.inorivoice.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncAdvancedScreens(
    engine: VoiceEngine,
    watchedAtRequest: AdvancedScreen?,
    sessions: List<AdvancedScreen>,
    publishedAtRequest: AdvancedScreen?,
) {
    withContext(Dispatchers.Main) { engine.advancedScreens = sessions }
    // Acts only if the watched screen is still the same instance as at request time and its id is
    // absent from sessions.
    watchedAtRequest?.takeIf { it === engine.watchedAdvancedScreen }
        ?.takeIf { screen -> sessions.none { it.id == screen.id } }
        ?.let { engine.stopWatchInternal() }
    publishedAtRequest?.takeIf { it === engine.advancedPublished }
        ?.takeIf { screen -> sessions.none { it.id == screen.id } }
        ?.let { engine.stopScreenShareInternal() }
}
