/*
 * Draws a people-section heading as a lazy list item, with the text picked by model.t from a
 * Chinese and an English string, in the small title style.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PeopleLabel(
    private val model: InoriModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            model.t("成员", "People"),
            modifier = Modifier.padding(vertical = 12.dp),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
