/*
 * Renders a lazy-list item saying the viewer may not see this user's login records, using model.t
 * for the language.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NoPermissionText(private val model: InoriModel) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            // The theme's error color sets a permission denial apart from the plain text used when
            // there are simply no records.
            Text(
                model.t(
                    "无法查看此用户的登录记录。",
                    "You cannot view this user's login records."
                ),
                color = MaterialTheme.colorScheme.error
            )
    }
}
