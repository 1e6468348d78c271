/*
 * Reports whether screen sharing is possible, delegating entirely to engine.canShareScreen().
 */
package chat.inorivoice.android

private class ScreenShareAvailability(
    private val engine: VoiceEngine,
) {
    operator fun invoke(): Boolean = engine.canShareScreen()
}
