/*
 * Runs a block and shows any ordinary exception as an error, labelled with the operation name when
 * one is given.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException

internal suspend fun InoriModel.runGuarded(
    sessionGeneration: Long,
    operation: String? = null,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation propagates and is never shown as
        // a failure.
        throw cancelled
    } catch (error: Exception) {
        if (sessionGeneration == this.sessionGeneration) {
            // 会话已切换时不再显示旧会话的错误。
            setError(operation?.let { failureText(this, error, it) } ?: failureText(this, error))
        }
    }
}
