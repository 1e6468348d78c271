/*
 * Marks the engine's screen as busy through setScreenBusy(true).
 */
package chat.inorivoice.android

private class ScreenShareBusySet(
    private val engine: VoiceEngine,
) {
    operator fun invoke() = engine.setScreenBusy(true)
}
