/*
 * Renders the text of a password prompt's dismiss button, and the wording depends on whether the
 * prompt is in its reconnecting state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CancelButtonLabel(private val prompt: ServerAccessPrompt, private val model: InoriModel) {
    @Composable
    fun RowScope.Content() {
        // When reconnecting is true the button reads as signing out instead of cancelling.
        Text(if (prompt.reconnecting) model.t("退出登录", "Sign out") else model.t("取消", "Cancel"))
    }
}
