/*
 * Renders the bold heading of a member list: the label from model.t, then a middle dot and the
 * number of users.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class MembersHeading(private val model: InoriModel, private val users: List<JSONObject>) {
    @Composable operator fun invoke(scope: LazyItemScope) = with(scope) {
        // The count is users.size, so three users give "· 3" and an empty list gives "· 0".
        Text("${model.t("成员", "Members")} · ${users.size}", modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp).semantics { heading() }, fontWeight = FontWeight.Bold)
    }
}
