/*
 * Reconnects using the stored RPC token, passing true as connect's second argument.
 */
package chat.inorivoice.android

private suspend fun InoriModel.reconnectAttempt() {
    connect(rpc.token, true)
}
