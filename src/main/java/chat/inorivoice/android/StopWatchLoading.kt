/*
 * Clears watchLoading, undoing the flag set by startWatchLoading.
 */
package chat.inorivoice.android

internal fun VoiceEngine.stopWatchLoading() {
    watchLoading = false
}
