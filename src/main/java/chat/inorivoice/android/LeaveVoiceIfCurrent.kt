/*
 * Calls leaveVoice on the model only when current() returns true.
 */
package chat.inorivoice.android

internal suspend fun leaveVoiceIfCurrent(current: () -> Boolean, model: InoriModel) {
    if (current()) model.leaveVoice()
}
