/*
 * Stops the advanced watch unconditionally, unlike stopAdvancedIfPlayer, which checks the viewer
 * first.
 */
package chat.inorivoice.android

internal suspend fun VoiceEngine.stopWatchAdvanced() {
    stopWatchInternal()
}
