/*
 * The friends list's search field placeholder, passing Chinese and English strings to m.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SearchPlaceholder(private val m: InoriModel) {
    @Composable
    operator fun invoke() = Text(m.t("搜索好友和对话", "Search friends and conversations"))
}
