/*
 * Wraps dismissChange for one request and its busy and change state as a no-argument callback.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

internal class ProfileImageDismissAction(
	private val request: ProfileImageChange,
	private val busy: MutableState<Boolean>,
	private val change: MutableState<ProfileImageChange?>,
) : () -> Unit {
	override fun invoke() =
		dismissChange(
			request,
			busy,
			change,
		)
}
