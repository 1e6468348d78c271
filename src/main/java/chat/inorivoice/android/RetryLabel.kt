/*
 * Labels the refresh button with retry wording while refreshFailed is true and with refresh
 * wording otherwise. The flag is read during composition, so the label follows it as it changes.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RetryLabel(private val m: InoriModel, private val refreshFailed: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        Text(
            if (refreshFailed.value) m.t("重试读取私信", "Retry conversations")
            else m.t("刷新私信列表", "Refresh conversations")
        )
    }
}
