/*
 * Shows the Cancel and Save/Remove buttons for a profile image change inside a flow row. Both
 * buttons are disabled while busy is true, and the submit button also waits for ready. Pressing
 * submit hands every argument to submit.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FlowRowScope.ProfileImageActions(
    busy: MutableState<Boolean>,
    change: MutableState<ProfileImageChange?>,
    request: ProfileImageChange,
    surface: MessageCollectionSurface,
    model: InoriModel,
    owner: Int,
    token: String,
    failure: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    ready: MutableState<Boolean>,
    removing: Boolean,
) {
    TextButton(onClick = ProfileImageDismissAction(request, busy, change), enabled = !busy.value) { Text(model.t("取消", "Cancel")) }
    Button(
        onClick = { submit(scope, surface, model, owner, token, busy, change, failure, context, request) },
        enabled = !busy.value && ready.value,
    ) {
        // Only the label depends on removing; the submit call is the same either way.
        Text(if (removing) model.t("移除", "Remove") else model.t("保存图片", "Save image"))
    }
}
