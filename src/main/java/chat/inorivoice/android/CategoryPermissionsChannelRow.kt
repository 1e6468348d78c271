/*
 * Renders one lazy-list row by taking the category at the given index and showing its name beside
 * a status label chosen from its synced flag.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** One category row: its name followed by whether its permissions follow the category. */
class CategoryPermissionsChannelRow(
    private val items: List<*>,
    private val m: InoriModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a JSONObject.
        val c = items[index] as JSONObject
        // optBoolean gives false when "synced" is absent, so such categories get the independent
        // label.
        val status = if (c.optBoolean("synced")) m.t("与分类同步", "Synced with category") else m.t("独立权限", "Independent permissions")
        Text(s(c, "name") + " · " + status)
    }
}
