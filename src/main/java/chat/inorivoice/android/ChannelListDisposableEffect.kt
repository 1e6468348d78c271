/*
 * Wraps an unsubscribe callback as a DisposableEffectResult and runs it on dispose.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

class ChannelListDisposableEffect(
  private val unsubscribe: () -> Unit,
) : DisposableEffectResult {
  override fun dispose() = unsubscribe()
}
