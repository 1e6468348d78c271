/*
 * Labels the load-earlier control and switches to a loading message while loadingEarlier is true.
 * model.t receives both the Chinese and the English variant.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ChatPageLoadEarlierLabel(model: InoriModel, loadingEarlier: MutableState<Boolean>) {
    Text(
        if (loadingEarlier.value) {
            model.t("正在加载…", "Loading…")
        } else {
            model.t("加载更早消息", "Load earlier messages")
        },
    )
}
