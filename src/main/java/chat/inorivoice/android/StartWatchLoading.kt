/*
 * Sets watchLoading to true; stopWatchLoading clears it again.
 */
package chat.inorivoice.android

private fun VoiceEngine.startWatchLoading() {
    watchLoading = true
}
