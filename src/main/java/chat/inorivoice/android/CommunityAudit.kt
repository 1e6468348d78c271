/*
 * Shows a dialog with a community's activity log, with refresh and paging, and turns action codes
 * into readable labels. communityAuditLabel picks a label from the part of the code before the
 * first colon and appends the rest. CommunityAuditSheet reuses the CommunityAuditState it is given
 * or builds and remembers one for the current account, community and context revision. It starts
 * one load per state instance. The list then reads the state's busy, failed, forbidden, loaded,
 * rows and cursor fields, and its buttons call load again, either fresh or with more = true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Only the text before the first colon selects the label, so "member.ban:spam" gets the member.ban
 * label followed by " · spam". An unknown prefix returns the whole action string unchanged, suffix
 * included.
 */
fun communityAuditLabel(m: InoriModel, action: String): String {
    val base = when (action.substringBefore(':')) {
        "updated" -> m.t("更新服务器", "Updated server")
        "rules.update" -> m.t("更新服务器规则", "Updated server rules")
        "default-channel-permissions-updated" -> m.t("更新默认频道权限", "Updated default channel permissions")
        "role-created" -> m.t("创建身份组", "Created role")
        "role-updated" -> m.t("更新身份组", "Updated role")
        "role-removed" -> m.t("移除身份组", "Removed role")
        "roles-reordered" -> m.t("调整身份组等级", "Reordered roles")
        "role-deleted" -> m.t("删除身份组", "Deleted role")
        "role-assigned" -> m.t("分配身份组", "Assigned role")
        "ownership-transferred" -> m.t("转移服务器所有权", "Transferred server ownership")
        "member.kick" -> m.t("移出成员", "Removed member")
        "member.timeout" -> m.t("更新成员发言限制", "Updated member timeout")
        "member.ban" -> m.t("封禁成员", "Banned member")
        "member.unban" -> m.t("解除成员封禁", "Unbanned member")
        "private_thread_created" -> m.t("创建私密讨论", "Created private discussion")
        "private_thread_renamed" -> m.t("重命名私密讨论", "Renamed private discussion")
        "private_thread_archived" -> m.t("归档私密讨论", "Archived private discussion")
        "private_thread_reopened" -> m.t("重新打开私密讨论", "Reopened private discussion")
        "private_thread_locked" -> m.t("锁定私密讨论", "Locked private discussion")
        "private_thread_unlocked" -> m.t("解锁私密讨论", "Unlocked private discussion")
        "private_thread_deleted" -> m.t("删除私密讨论", "Deleted private discussion")
        "private_thread_member_added" -> m.t("添加讨论成员", "Added discussion member")
        "private_thread_member_removed" -> m.t("移除讨论成员", "Removed discussion member")
        else -> return action
    }
    // substringAfter splits at the first colon, so "a:b:c" keeps "b:c" as the suffix.
    return if (action.contains(':')) "$base · ${action.substringAfter(':')}" else base
}

@Composable
fun CommunityAuditSheet(
    m: InoriModel,
    state: CommunityAuditState? = null,
    close: () -> Unit
) {
    // Without a matching community, or without the feature permission, the sheet renders nothing
    // and never loads.
    val community = m.communities.firstOrNull { it.id() == m.community } ?: return
    if (!communityAdminFeatureAllowed(m, "communityAudit")) return
    val scope = rememberCoroutineScope()
    // Changing any of the three keys builds a new instance, and that change of key also restarts
    // the LaunchedEffect below, so a switch of account or community reloads from scratch.
    val audit = state ?: remember(m.accountGeneration, m.community, m.messageContextRevision) {
        // These values are frozen at creation, so the validity lambda can compare them against the
        // model's live fields.
        val generation = m.accountGeneration
        val communityId = m.community
        val revision = m.messageContextRevision
        CommunityAuditState(
            communityId,
            {
                // Still valid only while the captured account, community and context revision are current
                generation == m.accountGeneration &&
                    communityId == m.community &&
                    revision == m.messageContextRevision &&
                    communityAdminFeatureAllowed(m, "communityAudit")
            }) { path, params -> m.rpc.query(path, params) }
    }
    // Keyed on the state instance, so load runs once per instance and is cancelled when the sheet
    // leaves composition.
    LaunchedEffect(audit) { audit.load() }
    FixedSurfaceDialog(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().heightIn(max = 650.dp)) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(m.t("服务器管理记录", "Server activity log"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
                    Text(community.s("name"), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = close) { Icon(InoriIcons.close, m.t("关闭", "Close")) }
            }
            HorizontalDivider(Modifier.padding(top = 12.dp))
            if (audit.busy) BusyBar(Modifier.fillMaxWidth())
            // weight(1f, false) lets the list shrink to its content inside the 650dp cap instead
            // of always filling it.
            LazyColumn(Modifier.fillMaxWidth().weight(1f, false), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { Text(m.t("只读事件记录；不包含完整修改前后对照。", "Read-only events; full before-and-after changes are not included."), style = MaterialTheme.typography.bodySmall) }
                // The error line sits above any rows already loaded rather than replacing them,
                // and the forbidden flag picks which message is shown.
                if (audit.failed) item { Text(m.t(if (audit.forbidden) "没有权限查看本服务器记录。" else "加载失败，已保留现有记录。", if (audit.forbidden) "You cannot view this server's activity log." else "Could not load. Existing entries are kept."), color = MaterialTheme.colorScheme.error) }
                // The empty message appears only after a finished, successful load with no rows,
                // so it never flashes while busy or after a failure.
                if (!audit.busy && !audit.failed && audit.loaded && audit.rows.isEmpty()) item { Text(m.t("暂无可见记录", "No visible entries")) }
                // Rows are keyed by id so items stay stable across reloads; LazyColumn requires
                // these keys to be unique.
                items(audit.rows, key = { it.id() }) { entry ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(communityAuditLabel(m, entry.s("action")), style = MaterialTheme.typography.titleSmall)
                        Text(entry.s("actorName").ifBlank { m.t("已删除的用户 / 系统", "Deleted user / system") }, style = MaterialTheme.typography.bodySmall)
                        // createdAt is read as milliseconds since the epoch and formatted as a
                        // short date and time, in English or Simplified Chinese according to
                        // m.english.
                        Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, if (m.english) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE).format(Date(entry.optLong("createdAt"))), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        val channelId = entry.id("channelId")
                        // The channel line appears only for positive channel ids.
                        if (channelId > 0) {
                            // The name falls back from the stored snapshot to a loaded channel
                            // with that id in the current community, then to the bare id, so an
                            // unknown channel 42 shows "# 42".
                            val snapshot = entry.s("channelNameSnapshot").ifBlank { m.channels.firstOrNull { it.id() == channelId && it.id("communityId") == m.community }?.s("name") ?: channelId.toString() }
                            Text("# $snapshot", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    HorizontalDivider(Modifier.padding(top = 12.dp))
                }
            }
            HorizontalDivider()
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // A plain load (without more) refreshes the list. Both buttons are disabled while
                // busy so that loads never overlap.
                TextButton({ scope.launch { audit.load() } }, enabled = !audit.busy) { Text(m.t("刷新 / 重试", "Refresh / retry")) }
                // "Load more" is offered only while the state holds a non-null cursor.
                if (audit.cursor != null) TextButton({ scope.launch { audit.load(older = true) } }, enabled = !audit.busy) { Text(m.t("加载更多", "Load more")) }
            }
        }
    }
}
