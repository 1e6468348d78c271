/*
 * Clears the engine's screen-busy flag through setScreenBusy(false).
 */
package chat.inorivoice.android

private class ScreenShareBusyReset(
    private val engine: VoiceEngine,
) {
    operator fun invoke() = engine.setScreenBusy(false)
}
