/*
 * Builds the lazy-list item shown when a conversation has no members, passing both language
 * variants of the message to model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun voiceMembersEmptyText(
    voice: Int,
    model: InoriModel,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        if (voice > 0) {
            model.t("此语音频道暂时没有成员", "No one is in this voice channel")
        } else {
            model.t("暂无成员", "No members")
        },
        Modifier.padding(20.dp),
    )
}
