/*
 * Exposes isCurrentLink for a fixed model and request as a no-argument Boolean check.
 */
package chat.inorivoice.android

internal class AcceptInvitationCheck(
  private val model: InoriModel,
  private val request: PendingVoiceLink,
) : Function0<Boolean> {
  override fun invoke(): Boolean = isCurrentLink(model, request)
}
