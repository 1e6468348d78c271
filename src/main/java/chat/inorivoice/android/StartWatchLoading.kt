/*
 * Sets watchLoading to true; stopWatchLoading clears it again.
 */
package chat.inorivoice.android

internal fun VoiceEngine.startWatchLoading() {
    watchLoading = true
}
