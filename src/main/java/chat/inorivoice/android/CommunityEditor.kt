/*
 * Edits the shown server's name and description through "communities.update", then reloads the
 * structure; the form stays open with the failure when the server refuses.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable

@Composable
fun CommunityEditor(m: InoriModel, close: () -> Unit) {
    val community = m.community
    val current = m.communities.firstOrNull { it.id() == community } ?: return
    ConfirmedTextForm(
        m, m.t("编辑服务器", "Edit server"), listOf(m.t("名称", "Name"), m.t("简介", "Description")), close,
        values = listOf(current.s("name"), current.s("description")), surfaceName = "community-editor:$community",
        isCurrent = { m.community == community },
    ) { values ->
        m.rpc.mutate("communities.update", obj("communityId" to community, "name" to values[0].trim(), "description" to values[1].trim()))
        m.refreshStructure()
    }
}
