/*
 * Draws the role rank editor's Save and Cancel buttons. Save checks again, at click time, that the
 * editor is current and management is allowed, then hands a RoleRankEditorSaveAction built from
 * the shared state to edit.perform. Cancel only needs the editor to be current before edit.dismiss
 * runs close. Both buttons are disabled while edit.busy is set.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
fun FlowRowScope.RoleRankEditorActions(
    canManage: () -> Boolean,
    edit: ManagementEdit,
    navigation: Long,
    model: InoriModel,
    isCurrent: () -> Boolean,
    text: MutableState<String>,
    data: JSONObject,
    role: JSONObject,
    invalid: MutableState<Boolean>,
    saved: () -> Unit,
    close: () -> Unit,
) {
    // After a commit, Save stays enabled even if roleRankEditorAllowed now fails, but never while
    // the edit is busy or management is disallowed.
    val enabled = canManage() && !edit.busy &&
        (roleRankEditorAllowed(canManage, data, role) || edit.committed)
    Button(
        onClick = {
            if (roleRankEditorCurrent(edit, navigation, model, isCurrent) &&
                canManage()) {
                edit.perform(
                    RoleRankEditorSaveAction(
                        canManage,
                        edit,
                        data,
                        role,
                        model,
                        saved,
                        navigation,
                        isCurrent,
                        text,
                        invalid,
                    ),
                )
            }
        },
        enabled = enabled,
    ) { Text(model.t("保存", "Save")) }
    TextButton(
        onClick = {
            if (roleRankEditorCurrent(
                    edit,
                    navigation,
                    model,
                    isCurrent,
                )
            ) {
                edit.dismiss(close)
            }
        },
        enabled = !edit.busy,
    ) {
        RoleRankEditorCancelContent(model)
    }
}
