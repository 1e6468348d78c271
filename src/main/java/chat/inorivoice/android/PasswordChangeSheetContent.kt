/*
 * Builds the password-change sheet: a title, a note, three masked single-line fields bound to
 * PasswordChangeState, error lines, a busy bar, and save and cancel buttons. A field edit is
 * written back to state only when surface.current(stillCurrent) holds and state is not busy, so
 * input freezes while a save runs. Saving always goes through state.save with the same scope,
 * surface, stillCurrent, keyboard, close and model, whether it starts from the button or from the
 * Done key on the last field.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PasswordChangeSheetContent(
    model: InoriModel,
    state: PasswordChangeState,
    surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean,
    scope: CoroutineScope,
    keyboard: SoftwareKeyboardController?,
    close: () -> Unit,
    focus: FocusManager,
) {
    // The sheet is capped at 600dp and scrolls, and imePadding keeps the lower fields and buttons
    // reachable while the soft keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 600.dp)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val changePassword = model.t("更改密码", "Change password")
        Text(
            text = changePassword,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = model.t(
                "更新后需要使用新密码重新登录。",
                "After updating, sign in again with your new password.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // The list position selects the bound property: 0 is current, 1 is next and 2 is repeated,
        // so reordering these labels would rebind the fields.
        listOf(
            model.t("当前密码", "Current password"),
            model.t("新密码", "New password"),
            model.t("重复新密码", "Repeat password"),
        ).forEachIndexed { index, label ->
            val value = when (index) {
                0 -> state.current
                1 -> state.next
                else -> state.repeated
            }
            // An edit that fails the guard is dropped, and the field keeps showing the old state
            // value. For example, a 129-character paste leaves the text unchanged. Next moves
            // focus down one field. Done appears only on the third field, where it hides the
            // keyboard and saves only if canSave holds.
            OutlinedTextField(
                value = value,
                onValueChange = { updated ->
                    // Input is capped at 128 characters.
                    if (surface.current(stillCurrent) && !state.busy && updated.length <= 128) {
                        // This mapping must match the read above, or a field would display one
                        // property and write another.
                        when (index) {
                            0 -> state.current = updated
                            1 -> state.next = updated
                            else -> state.repeated = updated
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text(label) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                    imeAction = if (index == 2) ImeAction.Done else ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { focus.moveFocus(FocusDirection.Down) },
                    onDone = {
                        keyboard?.hide()
                        if (state.canSave) state.save(scope, surface, stillCurrent, keyboard, close, model)
                    },
                ),
                singleLine = true,
                isError = (index == 2 && state.mismatch) || (index == 1 && state.unchanged),
            )
        }
        // Besides this line, mismatch marks the repeat field as an error, and unchanged marks the
        // new-password field.
        if (state.mismatch) {
            Text(
                text = model.t("两次新密码不一致。", "New passwords do not match."),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (state.unchanged) {
            Text(
                text = model.t("新密码需要与当前密码不同。", "Choose a different new password."),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The forbidden flag is consulted only once failed is set, and it picks which of the two
        // failure messages is shown.
        if (state.failed) {
            Text(
                text = if (state.forbidden) {
                    model.t(
                        "此账号无法修改密码，请检查登录方式。",
                        "This account cannot change its password. Check your sign-in method.",
                    )
                } else {
                    model.t(
                        "未能更新密码，请检查当前密码或稍后重试。",
                        "Could not update your password. Check the current password or try again later.",
                    )
                },
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (state.busy) BusyBar(modifier = Modifier.fillMaxWidth())
        // The button is disabled unless canSave holds. The Done key checks canSave separately
        // because keyboard actions do not follow the button's enabled state.
        Button(
            onClick = { state.save(scope, surface, stillCurrent, keyboard, close, model) },
            enabled = state.canSave,
        ) {
            Text(model.t("更改密码", "Change password"))
        }
        // Cancel uses the same current-and-not-busy guard as the field edits, so a save that is
        // already running cannot be dismissed.
        TextButton(
            onClick = {
                if (surface.current(stillCurrent) && !state.busy) { surface.dismiss(close) }
            },
            enabled = !state.busy,
        ) {
            Text(model.t("取消", "Cancel"))
        }
    }
}
