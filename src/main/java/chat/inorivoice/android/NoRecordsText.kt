/*
 * Renders a plain lazy-list item, localized through model.t, for when loading succeeded but
 * returned no recent logins.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NoRecordsText(private val model: InoriModel) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(model.t("暂无近期登录记录。", "No recent login records."))
    }
}
