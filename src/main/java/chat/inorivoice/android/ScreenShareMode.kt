/*
 * Which streams each mode sends: screen video, audio, or both.
 */
package chat.inorivoice.android

internal enum class ScreenShareMode(val video: Boolean, val audio: Boolean) {
    SCREEN(true, false),
    SCREEN_AUDIO(true, true),
    AUDIO(false, true),
}
