/*
 * Bundles four Long values and a target Int into one value that is compared field by field.
 */
package chat.inorivoice.android

internal data class VoicePermissionTicket(
  val account: Long,
  val navigation: Long,
  val access: Long,
  val voice: Long,
  val target: Int,
)
