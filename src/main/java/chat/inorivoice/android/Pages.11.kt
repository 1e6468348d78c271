/*
 * Builds the community actions sheet, a column of buttons shown either in a fixed dialog or in a
 * bottom dialog. Each button only sets a local flag or the form mode. The dialogs further down are
 * composed while their flag is set, and each clears its own flag through its close callback.
 * Several flags are remembered against the community, the channel or the message collection
 * surface, so they reset when those change. The join/create form submits through m.rpc or
 * m.voiceLinks and closes the whole sheet on success, then opens a server it created. A small
 * helper formats a second count in its largest whole unit.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

@Composable
fun ActionsSheet(m: InoriModel, fixed: Boolean = false, addServerOnly: Boolean = false, close: () -> Unit) {
    // Opening the channel manager needs either channel or role management permission, while
    // creating channels needs MANAGE_CHANNELS alone.
    fun canOpenChannelManager(): Boolean = m.can("MANAGE_CHANNELS") || m.can("MANAGE_ROLES")

    val inviteFriend = remember { mutableStateOf(false) }
    var inviteFriendOpen by inviteFriend
    val leaving = remember { mutableStateOf<JSONObject?>(null) }
    var leaveCommunity by leaving
    val roles = remember { mutableStateOf(false) }
    var rolesOpen by roles
    // The surface is keyed by the current community, so state remembered against it (the
    // notification menu, the form and the channel manager flag) starts fresh when the community
    // changes.
    val surface = rememberMessageCollectionSurface(m, "channel-manager:${m.community}")
    val notificationSettings = remember(surface) { mutableStateOf(false) }
    var notificationMenu by notificationSettings
    // Captured at composition so that the notification dialog's guard can later compare it with
    // m.community and tell whether the user has moved to another community.
    val currentCommunity = m.community
    val generation = m.accountGeneration
    val formState = remember(surface) { mutableStateOf<String?>("") }
    var form by formState
    val canCreateChannel = m.can("MANAGE_CHANNELS")
    val canOpenChannelManager = canOpenChannelManager()
    // Drop a pending channel form once the permission to create channels is gone.
    LaunchedEffect(canCreateChannel) { if (!canCreateChannel && form in setOf("channel", "voice", "forum")) form = "" }
    // Also keyed on the permission, so losing and then regaining access to the channel manager
    // leaves it closed.
    val channelManager = remember(surface, canOpenChannelManager) { mutableStateOf(false) }
    var channelManagerOpen by channelManager
    val communitySettings = remember { mutableStateOf(false) }
    var activeEditor by communitySettings
    val communityPolicy = remember { mutableStateOf(false) }
    var communityPolicyOpen by communityPolicy
    val communityModeration = remember(m.community) { mutableStateOf(false) }
    var communityModerationOpen by communityModeration
    val communityAudit = remember(m.community) { mutableStateOf(false) }
    var communityAuditOpen by communityAudit
    val pins = remember(m.channel) { mutableStateOf(false) }
    var pinnedMessagesOpen by pins
    val privateDiscussions = remember(m.channel) { mutableStateOf(false) }
    var privateDiscussionsOpen by privateDiscussions
    val invites = remember(m.community) { mutableStateOf(false) }
    var inviteManagerOpen by invites
    val context = LocalContext.current
    val actions: @Composable ColumnScope.() -> Unit = {
        TextButton(onClick = { inviteFriendOpen = true }) { Text(m.t("邀请好友", "Invite friends")) }
        TextButton(onClick = { inviteManagerOpen = true }) { Text(m.t("邀请管理", "Invites")) }
        TextButton(onClick = { notificationMenu = true }) { Text(m.t("通知设置", "Notifications")) }
        TextButton(onClick = { pinnedMessagesOpen = true }) { Text(m.t("置顶消息", "Pinned messages")) }
        if (privateDiscussionsAvailable(m)) {
            TextButton(onClick = { privateDiscussionsOpen = true }) { Text(m.t("私密讨论", "Private discussions")) }
        }
        TextButton(onClick = { activeEditor = true }) { Text(m.t("编辑服务器", "Edit server")) }
        TextButton(onClick = { communityPolicyOpen = true }) { Text(m.t("服务器规则", "Server policy")) }
        TextButton(onClick = { communityModerationOpen = true }) { Text(m.t("管理", "Moderation")) }
        TextButton(onClick = { communityAuditOpen = true }) { Text(m.t("审计日志", "Audit log")) }
        if (canOpenChannelManager) {
            TextButton(onClick = { channelManagerOpen = true }) { Text(m.t("频道管理", "Channels")) }
        }
        TextButton(onClick = { rolesOpen = true }) { Text(m.t("角色", "Roles")) }
        TextButton(onClick = { form = "join" }) { Text(m.t("加入服务器", "Join server")) }
        TextButton(onClick = { form = "community" }) { Text(m.t("创建服务器", "Create server")) }
        TextButton(onClick = { form = "channel" }) { Text(m.t("创建频道", "Create channel")) }
    }
    // The full rows of ActionsSheetActions (or its add-server list) fill the bottom sheet; the fixed
    // dialog shows the short list above.
    val sheetActions = ActionsSheetActions(
        addServerOnly, m, close, formState, surface, currentCommunity, generation, notificationSettings, communityModeration,
        communityAudit, canOpenChannelManager, channelManager, invites, privateDiscussions, pins, inviteFriend, communitySettings,
        communityPolicy, leaving, roles,
    )
    if (fixed) {
        FixedSurfaceDialog(close, actions)
    } else {
        BottomSurfaceDialog(close, true, 0.85f) { sheetActions(this) }
    }
    if (notificationMenu) NotificationScopeDialog(m, "community:$currentCommunity", { surface.current() && m.community == currentCommunity }) { notificationMenu = false }
    // Availability is checked again here as well as at the button, so an open dialog disappears if
    // private discussions stop being available.
    if (privateDiscussionsOpen && privateDiscussionsAvailable(m)) PrivateDiscussions(m) { privateDiscussionsOpen = false }
    if (pinnedMessagesOpen) PinnedMessagesSheet(m) { pinnedMessagesOpen = false }
    // The short list keeps the simpler invite manager; the full sheet gets pausing, filters and sharing.
    if (inviteManagerOpen) { if (fixed) InviteManager(m) { inviteManagerOpen = false } else InviteManagerSheet(m) { inviteManagerOpen = false } }
    leaveCommunity?.let { LeaveCommunityDialog(m, it, { leaveCommunity = null }, { leaveCommunity = null; close() }) }
    if (inviteFriendOpen) FriendInviteDialog(m) { inviteFriendOpen = false }
    if (activeEditor) CommunityEditor(m) { activeEditor = false }
    if (communityPolicyOpen) CommunityPolicy(m) { communityPolicyOpen = false }
    if (communityModerationOpen) CommunityModerationSheet(m) { communityModerationOpen = false }
    if (communityAuditOpen) CommunityAuditSheet(m) { communityAuditOpen = false }
    key(surface) {
        // key(surface) throws away the manager's composition state when the surface changes, and
        // its close request only takes effect while the surface is still current.
        if (channelManagerOpen && canOpenChannelManager) ChannelManager(m) { if (surface.current()) channelManagerOpen = false }
    }
    if (rolesOpen) RolesSheet(m) { rolesOpen = false }
        if (!form.isNullOrEmpty()) {
            // mode and community are copied so that the form key and the submit lambda keep this
            // composition's values even if form or m.community change later. canSubmit rechecks
            // the surface at submit time, and for channel modes it also rechecks MANAGE_CHANNELS,
            // matching the LaunchedEffect that clears the form when that permission goes.
            val mode = form.orEmpty()
            val community = m.community
            // The server a create made, opened once the form is saved.
            var created = 0
            ConfirmedTextForm(
                m,
                if (mode == "join") m.t("加入服务器", "Join server") else m.t("创建", "Create"),
                listOf(if (mode == "join") m.t("邀请链接或邀请码", "Invite link or code") else m.t("名称", "Name")),
                { form = "" },
                surfaceName = "create:$community:$mode",
                saved = { form = ""; close(); if (created > 0) m.setCommunity(created) },
                isCurrent = { surface.current() && (mode !in setOf("channel", "voice", "forum") || m.can("MANAGE_CHANNELS")) },
            ) { values ->
                if (mode == "join") {
                    // The input may be a full link carrying an "invite" query parameter or a bare code.
                    val code = runCatching { Uri.parse(values[0]).getQueryParameter("invite") }.getOrNull() ?: values[0].trim()
                    // Codes must be 4 to 64 letters, digits, underscores or hyphens. For example,
                    // "ab_12" passes, while "abc" (three characters) or "a b" throws
                    // InvalidInviteCode.
                    if (!Regex("[a-zA-Z0-9_-]{4,64}").matches(code)) throw InvalidInviteCode()
                    // The link is rebuilt on the storage origin with path "/" and with any
                    // existing query and fragment removed, so only the validated code reaches
                    // voiceLinks.open. A false result from open is reported as an invalid code.
                    val link = Uri.parse(m.rpc.storageOrigin).buildUpon().path("/")
                        .clearQuery().fragment(null).appendQueryParameter("invite", code).build().toString()
                    if (!m.voiceLinks.open(m, link)) throw InvalidInviteCode()
                } else if (mode == "community") {
                    created = jo(m.rpc.mutate("communities.create", obj("name" to values[0].trim()))).id()
                    m.refreshStructure()
                } else {
                    // Any mode other than "voice" or "forum", which here means "channel", creates
                    // a TEXT channel.
                    val channelType = if (mode == "voice") "VOICE" else if (mode == "forum") "FORUM" else "TEXT"
                    // Uses the captured community's first category holding a channel of this type,
                    // else its first category; if there is none, categoryId 0 is sent.
                    val own = m.categories.filter { it.id("communityId") == community }
                    val category = own.firstOrNull { c -> m.channels.any { it.id("categoryId") == c.id() && it.s("type") == channelType } } ?: own.firstOrNull()
                    m.rpc.mutate("channels.add", obj("name" to values[0].trim(), "type" to channelType, "categoryId" to (category?.id() ?: 0)))
                }
            }
        }
}

/**
 * Returns "关闭" for zero or negative input. Otherwise it uses the largest unit that fits, with
 * truncating division: 45 gives "45s", 90 gives "1m", 7200 gives "2h" and 90000 gives "1d".
 */
private fun secsText(seconds: Int): String {
    if (seconds <= 0) return "关闭"
    return when {
        seconds < 60 -> "${seconds}s"
        seconds < 3600 -> "${seconds / 60}m"
        seconds < 86400 -> "${seconds / 3600}h"
        else -> "${seconds / 86400}d"
    }
}
