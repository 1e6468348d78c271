/*
 * Sends voice.leave only when the RPC link is up, and otherwise does nothing.
 */
package chat.inorivoice.android

internal suspend fun InoriModel.leaveVoiceIfConnected() {
    if (rpc.connected) rpc.mutate("voice.leave")
}
