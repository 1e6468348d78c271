/*
 * Pairs a profile image slot with a nullable Uri and nullable integer.
 */
package chat.inorivoice.android

import android.net.Uri

internal class ProfileImageChange(
  val slot: ProfileImageSlot,
  val uri: Uri?,
  val original: Int?,
)
