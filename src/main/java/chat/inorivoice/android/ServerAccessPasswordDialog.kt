/*
 * The server access password prompt: shown while the model waits for the password that the
 * server asks for. Continue answers the prompt with the typed password; cancel answers it with
 * nothing, which gives up the connection (or signs out while reconnecting).
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ServerAccessPasswordDialog(m: InoriModel) {
    val prompt = m.serverAccessPrompt ?: return
    key(prompt) {
        val keyboard = LocalSoftwareKeyboardController.current
        val password = remember { mutableStateOf("") }
        val focus = remember { FocusRequester() }
        val actions = remember(prompt) { ServerAccessPasswordActions(keyboard, prompt, password, m) }
        LaunchedEffect(prompt) { PasswordFocusRequest(focus)() }
        FixedSurfaceDialog({ cancelPassword(prompt, keyboard, password) }) {
            Text(
                if (prompt.rejected) m.t("密码不正确，请重新输入。", "The password was not accepted. Enter it again.")
                else m.t("此服务器需要密码才能进入。", "This server asks for a password to enter."),
            )
            OutlinedTextField(
                password.value,
                { password.value = it },
                Modifier.fillMaxWidth().focusRequester(focus),
                label = { Text(m.t("服务器密码", "Server password")) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (password.value.isNotEmpty()) submit(prompt, keyboard, password) }),
                singleLine = true,
            )
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                with(actions) { Content() }
            }
        }
    }
}

/** Answers the prompt with the typed password. */
internal fun submit(prompt: ServerAccessPrompt, keyboard: SoftwareKeyboardController?, passwordDelegate: MutableState<String>) {
    keyboard?.hide()
    prompt.response.complete(passwordDelegate.value)
}

/** Answers the prompt with nothing: the connection is given up. */
internal fun cancelPassword(prompt: ServerAccessPrompt, keyboard: SoftwareKeyboardController?, passwordDelegate: MutableState<String>) {
    keyboard?.hide()
    passwordDelegate.value = ""
    prompt.response.complete("")
}

internal class CancelPasswordReference(private val keyboard: SoftwareKeyboardController?, private val prompt: ServerAccessPrompt, private val passwordDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() = cancelPassword(prompt, keyboard, passwordDelegate)
}
