/*
 * Wraps a focus requester as a suspending call that asks for input focus.
 */
package chat.inorivoice.android

import androidx.compose.ui.focus.FocusRequester

internal class PasswordFocusRequest(private val focus: FocusRequester) {
    // Moves focus to the password field once the dialog is shown.
    suspend operator fun invoke() {
        focus.requestFocus()
    }
}
