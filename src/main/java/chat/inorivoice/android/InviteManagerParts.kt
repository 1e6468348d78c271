/*
 * The pieces of the invite manager: InviteManagerSheet hosts InviteManagerContent (its states and
 * the revoke confirmation), the paused banner, the creation form (uses, expiry, voice target,
 * temporary membership), the filter bar, the empty state, one invite's row and its copy, share and
 * revoke buttons; InviteManagerScrollContent is InviteManager's simpler body with the same form.
 * Every server action goes through launch, so only one runs at a time.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * All per-dialog state below is remembered against the surface, so a new surface discards the form
 * choices, filters, copy marker and pending revoke together. Controls are disabled through busy,
 * and closing the dialog is blocked through locked.
 */
@Composable
fun InviteManagerSheet(m: InoriModel, close: () -> Unit) {
    val owner = m.community
    val allowed = m.can("MANAGE_INVITES")
    // The surface key holds the community and the MANAGE_INVITES result, so switching community or
    // losing the permission yields a new surface and resets everything keyed on it.
    val surface = rememberMessageCollectionSurface(m, Triple(owner, "invite-manager", allowed))
    val state = remember(surface) {
        // The state gets an access check and one transport: a call flagged as mutating goes to
        // m.rpc.mutate, any other to m.rpc.query.
        InviteManagerState(owner, { accessCurrent(surface, m, owner) }) { path, input, mutate -> if (mutate) m.rpc.mutate(path, input) else m.rpc.query(path, input) }
    }
    val scope = rememberCoroutineScope()
    val pending = remember(surface) { mutableStateOf(false) }
    val pendingMutation = remember(surface) { mutableStateOf(false) }
    val target = remember(surface) { mutableIntStateOf(0) }
    val temporary = remember(surface) { mutableStateOf(false) }
    // The default lifetime of 1440 minutes matches a MAX_AGES chip, which ageLabel shows as "1 d"
    // (1440 / 1440 = 1).
    val minutes = remember(surface) { mutableStateOf(1440) }
    // 0 is the "No limit" chip.
    val maxUses = remember(surface) { mutableIntStateOf(0) }
    val search = remember(surface) { mutableStateOf("") }
    // An index into the filter bar's labels: 0 All, 1 Active, 2 Expired.
    val listFilter = remember(surface) { mutableIntStateOf(0) }
    val now = remember(surface) { mutableLongStateOf(System.currentTimeMillis()) }
    val sharingFailed = remember(surface) { mutableStateOf(false) }
    // Holds the id of the invite whose link was copied last; only that row's button reads
    // "Copied".
    val copied = remember(surface) { mutableIntStateOf(0) }
    // 0 means no revoke confirmation is open; a positive value is the invite awaiting
    // confirmation.
    val revokeId = remember(surface) { mutableIntStateOf(0) }
    // Keyed on revokeId as well, so a failure flag never carries over to another invite or to a
    // reopened confirmation.
    val revokeFailed = remember(surface, revokeId.intValue) { mutableStateOf(false) }
    // Loads only if access is still current when the effect starts.
    LaunchedEffect(state) { if (accessCurrent(surface, m, owner)) state.load() }
    // Refreshes the clock every 30 seconds so rows can turn expired while the dialog stays open;
    // the loop stops once the surface is no longer current.
    LaunchedEffect(surface) { while (surface.current()) { now.longValue = System.currentTimeMillis(); delay(30_000) } }
    // busy covers any running action, while locked covers only mutations; busy disables controls
    // and locked keeps the dialog from closing.
    val busy = state.busy || pending.value
    val locked = state.mutating || pendingMutation.value
    // A missing features object or flag counts as false, which hides voice targets.
    val targeted = m.bootstrap.optJSONObject("features")?.optBoolean("channelTargetInvites") == true
    val content = InviteManagerContent(allowed, m, busy, state, owner, surface, pending, pendingMutation, scope, targeted, target, temporary, minutes,
        maxUses, search, listFilter, now, sharingFailed, LocalContext.current, copied, revokeId, locked, close)
    // Dismissal is ignored while a mutation is in flight, so the dialog cannot close under a
    // running change.
    FixedSurfaceDialog({ if (!locked) surface.dismiss(close) }) { content(this) }
    // Cancelling is ignored while busy, so the confirmation stays until the running revoke
    // finishes.
    if (allowed && revokeId.intValue > 0) InviteRevokeConfirmation(m, busy, revokeFailed.value, { if (!busy) revokeId.intValue = 0 }) {
        // The id is read once at confirmation, so the revoke applies to the invite that was
        // confirmed.
        val id = revokeId.intValue
        launch(state, scope, surface, m, owner, pending, pendingMutation, awaitExit = true) { revokeInvite(state, id, surface, revokeId, revokeFailed) }
    }
}

@Composable
internal fun InvitesPausedBanner(community: JSONObject, model: InoriModel, busy: Boolean, surface: MessageCollectionSurface, owner: Int, state: InviteManagerState,
    pending: MutableState<Boolean>, pendingMutation: MutableState<Boolean>, scope: CoroutineScope) {
    // Once the state knows the paused flag it wins; while it is null the community's invitesPaused
    // is used, and an absent key reads as false.
    val paused = state.paused ?: community.optBoolean("invitesPaused")
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (paused) model.t("邀请已暂停：新成员无法通过邀请加入。", "Invites are paused: nobody can join with an invite.") else model.t("邀请已启用。", "Invites are active."), Modifier.weight(1f))
        // Requests the opposite of what is shown, e.g. a paused banner sends setPaused(false).
        TextButton({ launch(state, scope, surface, model, owner, pending, pendingMutation, awaitExit = true) { state.setPaused(!paused) } }, enabled = !busy) {
            Text(if (paused) model.t("恢复邀请", "Resume invites") else model.t("暂停邀请", "Pause invites"))
        }
    }
}

/**
 * Use limits offered as chips; 0 means unlimited.
 */
private val USE_LIMITS = listOf(0, 1, 5, 10, 25, 100)
/**
 * Lifetimes in minutes, e.g. 360 shows "6 h" and 10080 shows "7 d"; 0 is never expiring.
 */
private val MAX_AGES = listOf(30, 60, 360, 1440, 10080, 0)

/**
 * Integer division drops remainders, so 90 minutes shows as "1 h" and 2000 as "1 d".
 */
private fun ageLabel(m: InoriModel, minutes: Int): String = when {
    minutes <= 0 -> m.t("永不过期", "Never")
    minutes < 60 -> m.t("$minutes 分钟", "$minutes min")
    minutes < 1440 -> m.t("${minutes / 60} 小时", "${minutes / 60} h")
    else -> m.t("${minutes / 1440} 天", "${minutes / 1440} d")
}

/** The choices of a new invite: use limit, lifetime (0 never expires), voice target (0 none). */
@Composable
private fun InviteFields(m: InoriModel, enabled: Boolean, maxUses: Int, setMaxUses: (Int) -> Unit, minutes: Int, setMinutes: (Int) -> Unit,
    target: Int, setTarget: (Int) -> Unit, targets: List<JSONObject>, targeted: Boolean) {
    Text(m.t("最多使用次数", "Max uses"), style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        USE_LIMITS.forEach { FilterChip(maxUses == it, { setMaxUses(it) }, { Text(if (it == 0) m.t("不限", "No limit") else "$it") }, enabled = enabled) }
    }
    Text(m.t("有效期", "Expires after"), style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MAX_AGES.forEach { FilterChip(minutes == it, { setMinutes(it) }, { Text(ageLabel(m, it)) }, enabled = enabled) }
    }
    // The voice target row appears only with the feature on and at least one candidate; its "None"
    // chip is target 0.
    if (targeted && targets.isNotEmpty()) {
        Text(m.t("加入后进入语音频道", "Voice channel to join"), style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(target == 0, { setTarget(0) }, { Text(m.t("无", "None")) }, enabled = enabled)
            targets.forEach { FilterChip(target == it.id(), { setTarget(it.id()) }, { Text(it.s("name")) }, enabled = enabled) }
        }
    }
}

@Composable
internal fun InviteForm(targeted: Boolean, model: InoriModel, busy: Boolean, target: MutableIntState, minutes: MutableState<Int>, maxUses: MutableIntState, owner: Int,
    surface: MessageCollectionSurface, state: InviteManagerState, pending: MutableState<Boolean>, pendingMutation: MutableState<Boolean>, scope: CoroutineScope,
    temporary: MutableState<Boolean>, search: MutableState<String>, listFilter: MutableIntState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every field is disabled while busy, so choices cannot change under a running action.
        InviteFields(model, !busy, maxUses.intValue, { maxUses.intValue = it }, minutes.value, { minutes.value = it }, target.intValue, { target.intValue = it }, targets(model, owner), targeted)
        // The temporary switch appears only when the bootstrap enables temporaryInvites; otherwise
        // its value is not sent.
        val temporaryAllowed = model.bootstrap.optJSONObject("features")?.optBoolean("temporaryInvites") == true
        if (temporaryAllowed) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(model.t("临时成员（离线后移出）", "Temporary membership (removed when offline)"), Modifier.weight(1f))
            Switch(temporary.value, { temporary.value = it }, enabled = !busy)
        }
        Button({
            // Arguments are normalised: a lifetime of 0 becomes null (never expires), the target
            // is sent only when positive and targeting is on, and temporary is null unless
            // allowed; maxUses goes as chosen, including 0.
            launch(state, scope, surface, model, owner, pending, pendingMutation) {
                // A new invite should be visible, so the filters are cleared once it exists.
                if (state.create(minutes.value.takeIf { it > 0 }, maxUses.intValue, target.intValue.takeIf { it > 0 && targeted }, temporary.value.takeIf { temporaryAllowed })) {
                    search.value = ""; listFilter.intValue = 0
                }
            }
        }, enabled = !busy) { Text(model.t("创建邀请", "Create invite")) }
    }
}

@Composable
internal fun InviteFilterBar(model: InoriModel, search: MutableState<String>, listFilter: MutableIntState) {
    Column {
        OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(model.t("搜索邀请码或频道", "Search code or channel")) })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The list position of each label is the listFilter value it sets.
            listOf(model.t("全部", "All"), model.t("有效", "Active"), model.t("已失效", "Expired")).forEachIndexed { index, label ->
                FilterChip(listFilter.intValue == index, { listFilter.intValue = index }, { Text(label) })
            }
        }
    }
}

@Composable
internal fun InviteEmptyState(state: InviteManagerState, model: InoriModel, search: MutableState<String>, listFilter: MutableIntState) {
    // "No invites match" needs both existing rows and an active search or filter; with no rows at
    // all, even a search such as "abc" shows "No invites yet".
    Text(if (state.rows.isNotEmpty() && (search.value.isNotBlank() || listFilter.intValue != 0)) model.t("没有符合条件的邀请。", "No invites match.") else model.t("还没有邀请。", "No invites yet."))
}

@Composable
internal fun LazyItemScope.InviteRow(invite: JSONObject, model: InoriModel, owner: Int, now: MutableLongState, busy: Boolean, surface: MessageCollectionSurface, state: InviteManagerState,
    pending: MutableState<Boolean>, sharingFailed: MutableState<Boolean>, context: Context, copied: MutableIntState, revokeId: MutableIntState) {
    // The invite is wrapped in a one-element list and item 0 is drawn, reusing the list item
    // content for a single row.
    with(InviteItemContent(listOf(invite), model, owner, now, busy, surface, state, pending, sharingFailed, context, copied, revokeId)) { invoke(0) }
}

@Composable
internal fun FlowRowScope.InviteActionsRow(busy: Boolean, surface: MessageCollectionSurface, model: InoriModel, owner: Int, state: InviteManagerState, pending: MutableState<Boolean>,
    invite: JSONObject, target: Int, expires: Long, max: Int, used: Int, sharingFailed: MutableState<Boolean>, context: Context, copied: MutableIntState, revokeId: MutableIntState) {
    // Copy and share need an unexpired invite with uses left. For example, max 5 and used 5
    // disables them, as does an expiry already past; 0 for either means no bound.
    val usable = !busy && (expires == 0L || expires > System.currentTimeMillis()) && (max == 0 || used < max)
    // Copy and share call the same routine; the final flag is false here and true for share.
    TextButton({ distribute(invite, context, model, surface, state, target, expires, max, used, owner, pending, sharingFailed, copied, false) }, enabled = usable) {
        Text(if (copied.intValue == invite.id()) model.t("已复制", "Copied") else model.t("复制链接", "Copy link"))
    }
    TextButton({ distribute(invite, context, model, surface, state, target, expires, max, used, owner, pending, sharingFailed, copied, true) }, enabled = usable) { Text(model.t("分享", "Share")) }
    // Revoke is gated only by busy, so expired or used-up invites can still be removed.
    TextButton(RevokeInviteAction(surface, state, invite, pending, revokeId), enabled = !busy) { with(RevokeButtonLabel(model)) { invoke() } }
}

@Composable
internal fun InviteManagerScrollContent(
    m: InoriModel, manager: InviteManagerState, scope: MessageCollectionSurface, now: Long, temporaryFeature: Boolean, temporaryAllowed: Boolean,
    maxUses: Int, setMaxUses: (Int) -> Unit, maxAgeMinutes: Int?, setMaxAge: (Int?) -> Unit, target: Int, setTarget: (Int) -> Unit,
    targets: List<JSONObject>, channelTargets: Boolean, actionFailed: Boolean, generateFailed: Boolean, copiedCode: String, copyFailureCode: Int,
    generate: () -> Unit, current: () -> Boolean, copy: (String) -> Unit, revoke: (Int) -> Unit,
) {
    // Actions are enabled only while the manager is idle and current() still holds.
    val enabled = !manager.busy && current()
    // A null lifetime selects the 0 "Never" chip, and choosing 0 passes null back, so "never" is
    // always null here.
    InviteFields(m, enabled, maxUses, setMaxUses, maxAgeMinutes ?: 0, { setMaxAge(it.takeIf { v -> v > 0 }) }, target, setTarget, targets, channelTargets)
    Button(generate, enabled = enabled) { Text(m.t("生成邀请", "Generate invite")) }
    // One error line covers generate, action and manager failures alike.
    if (generateFailed || actionFailed || manager.failed) Text(m.t("操作未完成，请重试。", "That did not work. Please retry."), color = MaterialTheme.colorScheme.error)
    if (copiedCode.isNotEmpty()) Text(m.t("已复制 $copiedCode", "Copied $copiedCode"))
    // A copy failure is shown only while no copied code is, so a success line hides it.
    if (copyFailureCode > 0 && copiedCode.isEmpty()) Text(m.t("复制失败", "Copy failed"), color = MaterialTheme.colorScheme.error)
    manager.rows.forEach { row ->
        val dead = expired(row, now)
        Column(Modifier.fillMaxWidth()) {
            Text(row.s("code"), style = MaterialTheme.typography.titleSmall)
            Text(m.t("已使用 ${row.optInt("uses")} 次", "Used ${row.optInt("uses")} times") + if (dead) m.t(" · 已失效", " · expired") else "", style = MaterialTheme.typography.bodySmall)
            Row {
                // Copy is disabled for expired rows, while revoke stays available for them.
                TextButton({ copy(row.s("code")) }, enabled = enabled && !dead) { Text(m.t("复制", "Copy")) }
                TextButton({ revoke(row.id()) }, enabled = enabled) { Text(m.t("撤销", "Revoke")) }
            }
        }
    }
}
