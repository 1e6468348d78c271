/*
 * Shows a notice and a checkbox for joining a server as a temporary member, but only when the
 * given state says consent is required. Both texts come from m.t with a Chinese and an English
 * string. Toggling the row writes the user's choice straight into state.accepted, where the caller
 * can read it.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun TemporaryInviteConsentContent(
    m: InoriModel,
    state: TemporaryInviteConsent,
    disabled: Boolean,
) {
    // Returns before emitting anything when consent is not required, so the composable then draws
    // nothing.
    if (!state.required) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            m.t(
                "所有设备断开连接后，短暂重连宽限结束时会移除此服务器的成员资格。管理者分配非默认服务器身份组后可永久保留。",
                "After all devices disconnect, membership in this server is removed after a short reconnect grace period. A manager can make it permanent by assigning a non-default server role.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // The whole row is the toggle target, so tapping the label also flips state.accepted; when
        // disabled is true the row stays visible but ignores taps.
        Row(
            Modifier.fillMaxWidth().toggleable(
                value = state.accepted,
                enabled = !disabled,
                role = Role.Checkbox,
                onValueChange = { state.accepted = it },
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null so the checkbox handles no clicks itself, leaving the row's
            // toggleable as the only handler.
            Checkbox(checked = state.accepted, onCheckedChange = null)
            Text(
                m.t("我了解并同意以临时成员身份加入", "I understand and agree to join as a temporary member"),
                modifier = Modifier.weight(1f),
            )
        }
    }
}
