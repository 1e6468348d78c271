/*
 * A lazy list item holding one Text, whose content comes from model.t given the no-destinations
 * string pair.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NoDestinationsItem(private val model: InoriModel) {
    @Composable
    fun LazyItemScope.Content() {
        Text(model.t("\u6ca1\u6709\u53ef\u7528\u76ee\u6807", "No available destinations"))
    }
}
