/*
 * Does the same community selection and switch to home as ServerRailCommunityClick, but with no
 * extra callback.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class ServerRailCommunityTabClick(
  private val model: InoriModel,
  private val community: JSONObject,
) : () -> Unit {
  override fun invoke() {
    model.setCommunity(id(community))
    model.setTab("home")
  }
}
