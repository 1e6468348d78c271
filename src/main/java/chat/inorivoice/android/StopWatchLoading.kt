/*
 * Clears watchLoading, undoing the flag set by startWatchLoading.
 */
package chat.inorivoice.android

private fun VoiceEngine.stopWatchLoading() {
    watchLoading = false
}
