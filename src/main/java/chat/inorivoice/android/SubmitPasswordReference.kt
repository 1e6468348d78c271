/*
 * Wraps the prompt, the keyboard controller and the password state as a no-argument function, so
 * they can serve directly as a button's click handler.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SubmitPasswordReference(private val prompt: ServerAccessPrompt, private val keyboard: SoftwareKeyboardController?, private val passwordDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Passes the state object rather than its current text.
        submit(prompt, keyboard, passwordDelegate)
    }
}
