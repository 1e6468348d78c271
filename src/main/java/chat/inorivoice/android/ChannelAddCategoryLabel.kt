/*
 * Supplies an add-category button's row content: a Text showing model.t applied to Chinese and
 * English labels.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChannelAddCategoryLabel(
    private val model: InoriModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = model.t("添加分类", "Add category"))
    }
}
