/*
 * Lets the screen-share monitor end sharing through the engine's internal stop path.
 */
package chat.inorivoice.android

internal suspend fun stopScreenShareFromMonitor(engine: VoiceEngine) {
    engine.stopScreenShareInternal()
}
