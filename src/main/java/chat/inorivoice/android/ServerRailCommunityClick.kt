/*
 * Rail click handler that selects the community by its id, switches to the home tab, then runs
 * actions.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class ServerRailCommunityClick(
  private val model: InoriModel,
  private val community: JSONObject,
  private val actions: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    model.setCommunity(id(community))
    model.setTab("home")
    actions()
  }
}
