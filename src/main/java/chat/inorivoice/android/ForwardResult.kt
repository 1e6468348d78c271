/*
 * Outcome of a forward attempt: sent, removed, or failed with its exception.
 */
package chat.inorivoice.android

sealed interface ForwardResult {
    object Sent : ForwardResult
    object Removed : ForwardResult
    data class Failed(val error: Exception) : ForwardResult
}
