/*
 * Lays out a password prompt's two actions in a flow row: a text button that dismisses the prompt
 * and a filled button that submits it. Both click handlers are remembered objects that share the
 * same prompt, keyboard controller and password state. The submit button stays disabled while the
 * password is empty.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ServerAccessPasswordActions(private val keyboard: SoftwareKeyboardController?, private val prompt: ServerAccessPrompt, private val passwordDelegate: MutableState<String>, private val model: InoriModel) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Remembered per keyboard and prompt, so the click handler keeps the same identity across
        // recompositions.
        val cancel = remember(keyboard, prompt) { CancelPasswordReference(keyboard, prompt, passwordDelegate) }
        TextButton(onClick = cancel) {
            with(CancelButtonLabel(prompt, model)) { Content() }
        }

        // Reading the state's value here causes a recomposition on each keystroke, so an empty
        // string disables Continue again at once.
        val enabled = passwordDelegate.value.isNotEmpty()
        val submit = remember(prompt, keyboard) { SubmitPasswordReference(prompt, keyboard, passwordDelegate) }
        Button(onClick = submit, enabled = enabled) {
            with(ContinueButtonLabel(model)) { Content() }
        }
    }
}
