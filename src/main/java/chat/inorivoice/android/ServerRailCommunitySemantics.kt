/*
 * Semantics block for a rail community. It exposes the community's name as the content description
 * and passes the selected flag to accessibility services.
 */
package chat.inorivoice.android

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import org.json.JSONObject

internal class ServerRailCommunitySemantics(
  private val community: JSONObject,
  private val selected: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(semantics: SemanticsPropertyReceiver) {
    val name = community.s("name")
    semantics.contentDescription = name
    // The selected flag is fixed when the object is built, so a new instance is needed whenever
    // the selection changes.
    semantics.selected = selected
  }
}
