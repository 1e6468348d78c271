/*
 * Records the audio focus result in ptt, then reapplies the microphone gate.
 */
package chat.inorivoice.android

internal suspend fun InoriModel.applyAudioFocus(Granted: Boolean) {
    ptt.audioFocus(Granted)
    applyMicrophoneGate()
}
