/*
 * When the enclosing DisposableEffect leaves composition or restarts, sets the shared permission
 * ticket back to null.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PermissionTicketDisposable(
  private val permissionTicket: MutableState<VoicePermissionTicket?>,
) : DisposableEffectResult {
  override fun dispose() {
    permissionTicket.value = null
  }
}
