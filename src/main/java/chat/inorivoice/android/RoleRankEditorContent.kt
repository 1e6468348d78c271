/*
 * Lays out the role rank editor: a title with the role's name, a hint line, a digits-only number
 * field, error lines, shared edit feedback and the action row. roleRankEditorAllowed is called on
 * every composition and again on each keystroke, so the field stops taking input as soon as
 * permission lapses. The caller owns the text and invalid states. This code shares them with
 * RoleRankEditorActions, which passes them on to the save action, and typing clears invalid.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ColumnScope.RoleRankEditorContent(
    model: InoriModel,
    role: JSONObject,
    edit: ManagementEdit,
    canManage: () -> Boolean,
    data: JSONObject,
    text: MutableState<String>,
    invalid: MutableState<Boolean>,
    navigation: Long,
    isCurrent: () -> Boolean,
    saved: () -> Unit,
    close: () -> Unit,
) {
    // The height cap, keyboard padding and scrolling keep the field and buttons reachable when the
    // on-screen keyboard takes space.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 600.dp)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "${model.t("调整等级", "Set level")} · ${s(role, "name")}",
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            model.t(
                "数值越大等级越高，只能调整低于自己的身份组。",
                "Larger numbers rank higher. You can only manage roles below your own."
            )
        )

        val allowed = roleRankEditorAllowed(
            canManage,
            data,
            role,
        )
        // Unlike Save, the field also locks once the edit has committed, so the value cannot
        // change after a successful save.
        val enabled = allowed && !edit.busy && !edit.committed

        OutlinedTextField(
            value = text.value,
            onValueChange = {
                if (roleRankEditorAllowed(
                        canManage,
                        data,
                        role,
                    )
                ) {
                    // Digits only, at most seven of them
                    text.value = it
                        .filter(Char::isDigit)
                        .take(7)
                    // Any accepted keystroke clears an earlier rejection. With the filter, "12a34"
                    // becomes "1234" and "123456789" becomes "1234567".
                    invalid.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = {
                RoleRankEditorLabel(
                    model
                )
            },
            singleLine = true
        )

        // This message stays up until the next accepted keystroke resets invalid.
        if (invalid.value) {
            Text(
                model.t(
                    "层级必须低于你自己的身份组",
                    "Position must be below your own role"
                ),
                color = MaterialTheme.colorScheme.error
            )
        }

        // The warning is hidden once the edit has committed, even if roleRankEditorAllowed returns
        // false then.
        if (!roleRankEditorAllowed(
                canManage,
                data,
                role,
            ) && !edit.committed
        ) {
            Text(
                model.t(
                    "当前不能调整此身份组，请关闭并刷新。",
                    "You cannot change this role now. Close and refresh."
                ),
                color = MaterialTheme.colorScheme.error
            )
        }

        ManagementEditFeedback(model, edit)

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Gets the same shared states and callbacks, so Save and Cancel act on this editor's
            // text, invalid flag and edit.
            RoleRankEditorActions(
                canManage,
                edit,
                navigation,
                model,
                isCurrent,
                text,
                data,
                role,
                invalid,
                saved,
                close,
            )
        }
    }
}
