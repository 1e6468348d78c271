/*
 * Wraps request.load as a suspend block that a coroutine scope can run.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope

internal class FailureFeedbackLoad(private val request: ChannelPermissionRequest) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    request.load()
  }
}
