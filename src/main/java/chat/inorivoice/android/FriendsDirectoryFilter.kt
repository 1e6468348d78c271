/*
 * Applies the stored filter value only when the current check returns true at call time; otherwise
 * the call does nothing.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

internal class FriendsDirectoryFilter(
  private val current: () -> Boolean,
  private val value: String,
  private val filter: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    if (current()) setFriendsDirectoryFilter(filter, value)
  }
}
