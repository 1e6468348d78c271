/*
 * Asks the server to delete a temporary file, but only for the matching account.
 */
package chat.inorivoice.android

import kotlinx.coroutines.withTimeoutOrNull

// Best-effort removal of the temporary upload; failures and timeouts are ignored.
internal suspend fun profileImageSubmitTimeout(model: InoriModel, owner: Int, token: String?, fileId: String) {
    if (sameAccount(model, owner, token) && model.rpc.connected) {
        // Waits at most 3,000 ms; errors and timeouts both yield nothing.
        withTimeoutOrNull(3_000L) { runCatching { model.rpc.mutate("files.deleteTemporary", obj("fileId" to fileId)) } }
    }
}
