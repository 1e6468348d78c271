/*
 * Renders a lazy-list item saying the login records failed to load and asking for a retry,
 * localized through model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LoadFailedText(private val model: InoriModel) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The error color marks this as a failure, unlike the neutral text used for an empty but
        // successful result.
        Text(
            model.t(
                "加载失败，请重试。",
                "Could not load. Please retry."
            ),
            color = MaterialTheme.colorScheme.error
        )
    }
}
