/*
 * Draws one row of the channel list: a search field plus up to two optional tool buttons. The
 * search text lives in a MutableState owned by the caller, so edits made here reach every reader
 * of that state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChannelListSearchItem(
    private val model: InoriModel,
    private val query: MutableState<String>,
    private val active: Boolean,
    private val quickSwitch: (() -> Unit)?,
    private val serverOptions: (() -> Unit)?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted Box gives the search field all the width the buttons leave. Each edit
            // is written back into query, which recomposes this row with the new text.
            Box(modifier = Modifier.weight(1f)) { ChannelSearch(model, query.value, active) { query.value = it } }
            // A button is drawn only when its callback is non-null, so passing null hides it.
            if (quickSwitch != null) ChannelToolButton(InoriIcons.tag, model.t("快速切换", "Quick switch"), "channel-quick-switch", active, quickSwitch)
            if (serverOptions != null) ChannelToolButton(InoriIcons.chevronRight, model.t("服务器菜单", "Server menu"), "channel-server-options", active, serverOptions)
        }
    }
}
