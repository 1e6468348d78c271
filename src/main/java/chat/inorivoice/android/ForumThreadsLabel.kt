/*
 * Shows one Text in a Row: the model.t label pair followed by forum.s("name"). The two are joined
 * by plain string concatenation, with nothing added between them.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ForumThreadsLabel(private val model: InoriModel, private val forum: JSONObject) {
    @Composable
    fun RowScope.Content() {
        Text(model.t("\u8bba\u575b\u8ba8\u8bba\u4e32 \u00b7 ", "Forum threads \u00b7 ") + forum.s("name"))
    }
}
