/*
 * Builds the body of the server actions sheet, either the full list of options for the current
 * server or a short list for creating, joining or inviting. Each row does not open anything
 * itself: it writes into a MutableState held by the caller (a flag set to true, a form key, or the
 * server to leave), or it starts a model task and closes the sheet. Most rows that act on a
 * channel or server check channelManagerEntry.current() again when clicked, not only when drawn.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The caller owns every MutableState passed in, and this class only ever sets them: flags to true,
 * form to a key string, leavingCommunity to a server object. Resetting them is left to whoever
 * reads them.
 */
class ActionsSheetActions(
    private val addServerOnly: Boolean,
    private val model: InoriModel,
    private val close: () -> Unit,
    private val form: MutableState<String?>,
    private val channelManagerEntry: MessageCollectionSurface,
    private val notificationCommunity: Int,
    private val accountGeneration: Long,
    private val notificationSettings: MutableState<Boolean>,
    private val communityModeration: MutableState<Boolean>,
    private val communityAudit: MutableState<Boolean>,
    private val canManageChannelStructure: Boolean,
    private val channelManager: MutableState<Boolean>,
    private val invites: MutableState<Boolean>,
    private val privateDiscussions: MutableState<Boolean>,
    private val pins: MutableState<Boolean>,
    private val friendInvite: MutableState<Boolean>,
    private val communitySettings: MutableState<Boolean>,
    private val communityPolicy: MutableState<Boolean>,
    private val leavingCommunity: MutableState<JSONObject?>,
    private val roles: MutableState<Boolean>,
) {
    /**
     * Called as a function with the parent ColumnScope, because the list needs that scope to take
     * up the sheet's remaining height.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The title row and close button appear only in the full server mode; the add-server list
        // has no header.
        if (!addServerOnly) {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) { Text(model.t("服务器选项", "Server options"), Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.titleLarge); IconButton(onClick = close) { Icon(InoriIcons.close, model.t("关闭面板", "Close panel")) } }
            HorizontalDivider()
        }
        // weight is an extension on ColumnScope, so it is built inside with(scope). The column
        // fills the space left under the header and scrolls its own rows.
        Column(with(scope) { Modifier.fillMaxWidth().weight(1f) }.verticalScroll(rememberScrollState())) {
            if (!addServerOnly) {
                CommunityEventsEntry(model)
                // Read and notification rows appear only for the server the notifications refer
                // to, and only while the user is a member. A server object with no isMember key
                // counts as a member.
                model.communities.firstOrNull { id(it) == notificationCommunity && it.optBoolean("isMember", true) }?.let { community ->
                    ActionRow(InoriIcons.check, model.t("将此服务器标记为已读", "Mark server as read")) { if (channelManagerEntry.current() && model.community == notificationCommunity) model.run(model.t("标记服务器为已读", "Mark server as read"), markRead(notificationCommunity, accountGeneration)).also { close() } }
                    ActionRow(InoriIcons.settings, model.t("通知设置", "Notification settings")) { if (channelManagerEntry.current()) notificationSettings.value = true }
                }
                ActionRow(InoriIcons.settings, model.t("服务器设置", "Server settings")) { communitySettings.value = true }
                ActionRow(InoriIcons.policy, model.t("服务器规则与权限", "Server rules & permissions")) { communityPolicy.value = true }
                if (communityModerationAllowed(model)) ActionRow(InoriIcons.adminPanelSettings, model.t("服务器成员管理", "Server member management")) { communityModeration.value = true }
                if (communityAdminFeatureAllowed(model, "communityAudit")) ActionRow(InoriIcons.policy, model.t("服务器管理记录", "Server activity log")) { communityAudit.value = true }
                // The leave row uses the selected server, not notificationCommunity. It is hidden
                // for servers with a non-empty systemKey.
                model.communities.firstOrNull { id(it) == model.community }?.let { community ->
                    if (community.optBoolean("isMember", true) && s(community, "systemKey").isEmpty()) ActionRow(InoriIcons.logout, model.t("退出服务器", "Leave server"), error = true) { leavingCommunity.value = community }
                }
                // canManageChannelStructure decides whether the row is drawn. When tapped,
                // canOpenChannelManager is checked again before the manager opens.
                if (canManageChannelStructure) ActionRow(InoriIcons.settings, model.t("频道与分类", "Channels & categories")) { if (channelManagerEntry.current() && canOpenChannelManager(model)) channelManager.value = true }
                ActionRow(InoriIcons.adminPanelSettings, model.t("身份组与权限", "Roles & permissions")) { roles.value = true }
                // MANAGE_CHANNELS is checked here to show the three create rows, and checked again
                // on each tap. A permission lost after drawing then leaves form unchanged.
                if (model.can("MANAGE_CHANNELS")) {
                    ActionRow(InoriIcons.forum, model.t("创建论坛频道", "Create forum channel")) { if (channelManagerEntry.current() && model.can("MANAGE_CHANNELS")) form.value = "forum" }
                    ActionRow(InoriIcons.add, model.t("创建文字频道", "Create text channel")) { if (channelManagerEntry.current() && model.can("MANAGE_CHANNELS")) form.value = "channel" }
                    ActionRow(InoriIcons.volumeUp, model.t("创建语音频道", "Create voice channel")) { if (channelManagerEntry.current() && model.can("MANAGE_CHANNELS")) form.value = "voice" }
                }
                ActionRow(InoriIcons.personAdd, model.t("邀请朋友 / 管理邀请", "Invite friends / manage invites")) { invites.value = true }
                if (privateDiscussionsAvailable(model)) ActionRow(InoriIcons.forum, model.t("私密讨论串", "Private discussions")) { privateDiscussions.value = true }
                ActionRow(InoriIcons.pushPin, model.t("置顶消息", "Pinned messages")) { pins.value = true }
                // Refresh closes the sheet at once, and model.run carries out the refresh task.
                ActionRow(InoriIcons.refresh, model.t("刷新", "Refresh")) { model.run(model.t("刷新服务器和频道列表", "Refresh servers and channels"), refresh()).also { close() } }
            } else {
                ActionRow(InoriIcons.add, model.t("创建服务器", "Create server")) { form.value = "community" }
                ActionRow(InoriIcons.login, model.t("通过邀请加入服务器", "Join with an invite")) { form.value = "join" }
                ActionRow(InoriIcons.personAdd, model.t("邀请好友（不加入服务器）", "Invite a friend (no server membership)")) { friendInvite.value = true }
            }
            // Bottom space so the last row is not flush with the sheet edge.
            Spacer(Modifier.height(24.dp))
        }
    }
    /**
     * Returns the work as a suspend lambda instead of running it, so model.run decides when it
     * executes. The id and account generation are captured at the moment of the tap.
     */
    private fun markRead(
        notificationCommunity: Int,
        accountGeneration: Long,
    ): suspend () -> Unit = { model.markCommunityRead(notificationCommunity, accountGeneration) }
    private fun refresh(): suspend () -> Unit = { model.refresh() }
}
