/*
 * Shows a full-screen sheet for creating, copying and revoking invites of the community that was
 * current when it opened, gated on MANAGE_INVITES. InviteManager builds an InviteManagerState
 * whose request callback refuses to reach the rpc once accessCurrent fails. It loads rows, ticks a
 * clock for expiry display, and sends every server action through launch, so only one runs at a
 * time. Revoking takes two steps: a row id stored in pendingConfirmation opens
 * InviteRevokeConfirmation, whose confirm launches the revoke and clears that id only on success.
 * voiceInviteTargets picks the voice channels an invite may target.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The owner is read from the current community at composition, and every later action compares it
 * with the live community through accessCurrent. Switching communities while the sheet is open
 * therefore disables actions instead of running them against the new community.
 */
@Composable
fun InviteManager(m: InoriModel, state: InviteManagerState? = null, close: () -> Unit) {
  // This sheet has loading, generation, revoke, and expire controls.
  // Closing it or a scope change must stop reloads, generation, and revokes from firing.
  val owner = m.community
  val active = m.can("MANAGE_INVITES")
  // Every remember(scope) value below is rebuilt whenever this scope object changes, and the scope
  // is keyed on the owner, a label and the permission flag.
  val scope = rememberMessageCollectionSurface(m, Triple(owner, "invites", active))
  // A caller-supplied state is used as given. Otherwise one is built per scope, and it checks
  // access before each request, so a call made after closing or switching fails with
  // CancellationException.
  val manager = state ?: remember(scope) {
    InviteManagerState(owner, { accessCurrent(scope, m, owner) }) { method, vars, mutate ->
      if (!accessCurrent(scope, m, owner)) throw CancellationException("Invite manager closed")
      // The mutate flag chooses between the rpc mutate and query calls, so one callback serves
      // both loads and changes.
      if (mutate) m.rpc.mutate(method, vars) else m.rpc.query(method, vars)
    }
  }
  val launchScope = rememberCoroutineScope()
  val context = LocalContext.current
  // The default of 1440 minutes becomes 1440 * 60_000 = 86_400_000 ms at generation. Null is
  // passed through as a null max age.
  var maxAgeMinutes by remember(scope) { mutableStateOf<Int?>(1440) }
  // Zero is sent unchanged; expired treats a maxUses of 0 as having no use limit.
  var maxUses by remember(scope) { mutableIntStateOf(0) }
  var generateFailed by remember(scope) { mutableStateOf(false) }
  // Target 0 means no channel, and targetAllowed always accepts it. Any other id is sent as null
  // unless it is still among the targets.
  var target by remember(scope) { mutableIntStateOf(0) }
  // Set by launch for as long as any server action runs. pendingMutation additionally marks an
  // action that must finish before the sheet may close.
  val pending = remember(scope) { mutableStateOf(false) }
  val pendingMutation = remember(scope) { mutableStateOf(false) }
  var downloadId by remember(scope) { mutableIntStateOf(0) }
  var actionFailed by remember(scope) { mutableStateOf(false) }
  var copiedCode by remember(scope) { mutableStateOf("") }
  // A counter, so each failed copy changes the value even when the previous copy also failed.
  var copyFailureCode by remember(scope) { mutableIntStateOf(0) }
  var now by remember(scope) { mutableLongStateOf(System.currentTimeMillis()) }

  // Ticks the clock at the soonest upcoming expiry, or after a minute, while the sheet is current.
  LaunchedEffect(scope, manager.rows) {
    while (scope.current()) {
      now = System.currentTimeMillis()
      // Only future expiries count, and a missing expiresAt reads as 0 and is skipped. Example:
      // with now 1000 and expiries 800 and 5000, the next expiry is 5000, giving a 4000 ms wait.
      val nextExpiry = manager.rows.mapNotNull { it.optLong("expiresAt").takeIf { value -> value > now } }.minOrNull()
      // The wait is clamped to 250 ms through 60 s. An expiry due in 10 ms waits 250 ms, and a
      // distant one still re-reads the clock every minute.
      val delayMillis = if (nextExpiry == null) 60_000L else (nextExpiry - now).coerceIn(250L, 60_000L)
      delay(delayMillis)
    }
  }

  // Holds the row id awaiting revoke confirmation; 0 means none. It resets when the scope or the
  // manager changes.
  var pendingConfirmation by remember(scope, manager) { mutableIntStateOf(0) }
  // Keyed on the pending row, so a failure message disappears when the dialog closes or another
  // row is chosen.
  var confirmationFailed by remember(scope, pendingConfirmation) { mutableStateOf(false) }
  val busy = manager.busy || pending.value
  val mutating = manager.mutating || pendingMutation.value
  // A missing features object or key counts as false.
  val channelTargets = m.bootstrap.optJSONObject("features")?.optBoolean("channelTargetInvites") == true

  LaunchedEffect(manager, scope) {
    // A dismissed sheet must not start an invite query.
    if (accessCurrent(scope, m, owner)) manager.load()
  }

  // Back or outside dismissal is ignored while a mutation runs, so a revoke in flight keeps the
  // sheet open until it ends.
  FixedSurfaceDialog({ if (!manager.mutating && !pendingMutation.value) scope.dismiss(close) }) {
    val clearFeedback = { actionFailed = false; generateFailed = false }
    // Runs synchronous UI changes only while access holds and nothing is busy, clearing old
    // failure messages first.
    val modify = { block: () -> Unit ->
      if (accessCurrent(scope, m, owner) && !busy) {
        clearFeedback()
        block()
      }
    }
    // Starts a suspend action without awaitExit, so the sheet can still be closed while an invite
    // is being generated.
    val run = { block: suspend () -> Unit ->
      launch(manager, launchScope, scope, m, owner, pending, pendingMutation) {
        block()
      }
    }

    // Copy remains a local side effect with its own short status; server actions disable it.
    val copy = { code: String ->
      if (accessCurrent(scope, m, owner) && !busy) {
        // Cleared first so a failed copy does not leave an earlier success message showing.
        copiedCode = ""
        modify {
        try {
          (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("invite", "$ORIGIN/invite/$code"))
          // Set only after setPrimaryClip returns, so the status names the code that was actually
          // copied.
          copiedCode = code
        } catch (e: Exception) {
          copyFailureCode += 1
        }
        }
      }
    }

    Surface(
      modifier = Modifier.fillMaxSize(),
      color = MaterialTheme.colorScheme.surface,
      tonalElevation = 2.dp
    ) {
    Column(
      Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .padding(16.dp)
        .verticalScroll(rememberScrollState())
    ) {
      Text(
        m.t("创建邀请", "Create invite"),
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.semantics { heading() }
      )
      // Without the permission only a notice shows, and the early return below also suppresses the
      // revoke dialog.
      if (!active) {
        Text(m.t("你没有管理邀请的权限。", "You do not have permission to manage invites."))
      } else InviteManagerScrollContent(
        m, manager, scope, now, m.bootstrap.optJSONObject("features")?.optBoolean("temporaryInvites") == true, temporaryAllowed(m, owner), maxUses, { maxUses = it; clearFeedback() }, maxAgeMinutes, { maxAgeMinutes = it; clearFeedback() }, target, { target = it; clearFeedback() }, targets(m, owner), channelTargets, actionFailed, generateFailed,
        copiedCode, copyFailureCode, {
          run {
            // A null result from generate marks failure. The max age is converted from minutes to
            // milliseconds.
            generateFailed = manager.generate(
              maxUses,
              maxAgeMinutes?.let { it * 60_000L },
              target.takeIf { targetAllowed(m, owner, it) }
            ) == null
          }
        }, scope::current, copy
      ) { row ->
        modify {
          // Only records the row; the revoke waits for the confirmation dialog.
          pendingConfirmation = row
        }
      }
      // Disabled during a mutation, matching the dismissal guard on the dialog.
      TextButton(onClick = { if (!mutating) scope.dismiss(close) }, enabled = !mutating, modifier = Modifier.fillMaxWidth()) { Text(m.t("关闭", "Close")) }
    }
    }
  }
  // The confirmation composes after the sheet and only while a row is pending and the permission
  // holds.
  if (!active || pendingConfirmation <= 0) return

  // Cancel clears the pending row only when no action runs and the scope is current.
  InviteRevokeConfirmation(m, busy, confirmationFailed, { if (!manager.busy && !pending.value && scope.current()) pendingConfirmation = 0 }) {
    // Captured before launching, so the revoke targets the row the user confirmed.
    val row = pendingConfirmation
    if (manager.busy || pending.value || !scope.current()) return@InviteRevokeConfirmation
    confirmationFailed = false
    // awaitExit sets pendingMutation, which blocks closing and dismissing the sheet until the
    // revoke ends.
    launch(manager, launchScope, scope, m, owner, pending, pendingMutation, awaitExit = true) {
      val revoked = manager.revoke(row)
      // Results apply only while the scope is current. On failure the row stays pending and the
      // button reads Retry.
      if (scope.current()) {
        if (revoked) pendingConfirmation = 0 else confirmationFailed = true
      }
    }
  }
}

/**
 * All three must hold: the scope is current, the community is unchanged, and the permission
 * remains.
 */
internal fun accessCurrent(scope: MessageCollectionSurface, model: InoriModel, owner: Int): Boolean =
  scope.current() && model.community == owner && model.can("MANAGE_INVITES")

/**
 * Temporary invites need the feature flag and the owning community listed with a blank systemKey.
 */
private fun temporaryAllowed(model: InoriModel, owner: Int) =
  model.bootstrap.optJSONObject("features")?.optBoolean("temporaryInvites") == true &&
    model.communities.any { it.id() == owner && it.s("systemKey").isBlank() }

/**
 * Example: maxUses 5 with uses 5 is expired. A maxUses of 0, or an expiresAt of 0, never expires
 * the row.
 */
internal fun expired(row: JSONObject, now: Long) =
  row.optLong("expiresAt").let { it > 0L && it <= now } || row.optInt("maxUses").let { it > 0 && row.optInt("uses") >= it }

/**
 * Runs [block] only while access is current and nothing else is pending. Access is rechecked inside the coroutine,
 * and both pending flags are cleared when the block ends.
 */
internal fun launch(
  manager: InviteManagerState,
  scope: CoroutineScope,
  current: MessageCollectionSurface,
  model: InoriModel,
  owner: Int,
  pending: MutableState<Boolean>,
  pendingMutation: MutableState<Boolean>,
  awaitExit: Boolean = false,
  block: suspend () -> Unit
) {
  // Refuses to start while another action is pending, so server actions never overlap.
  if (!accessCurrent(current, model, owner) || manager.busy || pending.value) return
  pending.value = true
  pendingMutation.value = awaitExit
  scope.launch {
    try {
      // Access is rechecked when the coroutine runs. If it is lost, the block is skipped but the
      // flags are still cleared.
      if (accessCurrent(current, model, owner)) block()
    } finally {
      // The finally clause clears both flags whether the block succeeds, throws or is cancelled.
      pending.value = false
      pendingMutation.value = false
    }
  }
}

internal fun targets(model: InoriModel, owner: Int): List<JSONObject> =
  voiceInviteTargets(model, owner)

/**
 * && binds tighter than ||, so 0 passes regardless of the flag. Any other id needs both the flag
 * and a match in targets.
 */
private fun targetAllowed(model: InoriModel, owner: Int, value: Int) =
  value == 0 || model.bootstrap.optJSONObject("features")?.optBoolean("channelTargetInvites") == true &&
    targets(model, owner).any { it.id() == value }

@Composable
fun InviteRevokeConfirmation(
  m: InoriModel,
  busy: Boolean,
  failed: Boolean,
  close: () -> Unit,
  confirm: () -> Unit
) {
  FixedConfirmationDialog(
    m.t("撤销邀请？", "Revoke this invite?"),
    { if (!busy) close() },
    {
      TextButton(onClick = close, enabled = !busy) { Text(m.t("取消", "Cancel")) }
      // Explicit red destructive action.
      Button(
        onClick = confirm,
        enabled = !busy,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError)
      ) { Text(if (failed) m.t("重试", "Retry") else m.t("撤销", "Revoke")) }
    }
  ) {
    Text(m.t("已有成员不会退出，之后无法再使用此链接加入。", "Existing members stay. This link can no longer be used to join."))
    if (busy) BusyBar(Modifier.fillMaxWidth())
    if (failed) {
      Text(
        m.t("撤销失败，请重试。", "Could not revoke. Please retry."),
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
      )
    }
  }
}

fun voiceInviteTargets(m: InoriModel, community: Int): List<JSONObject> {
  // Returns nothing unless the user is a member of the community.
  if (!m.communities.any { it.id() == community && it.optBoolean("isMember", false) }) return emptyList()
  val roleIds = m.user(m.ownId).optJSONArray("roleIds")
  // The role check runs only when both the user's roleIds and the bootstrap roles are present.
  if (roleIds != null && m.bootstrap.optJSONArray("roles") != null) {
    // Example: roleIds [2,3], both roles known, both listing permissions and neither with
    // JOIN_VOICE_CHANNELS gives no targets. If role 3 is not among the bootstrap roles, the sets
    // differ and channels are still filtered.
    val ids = (0 until roleIds.length()).map { roleIds.optInt(it) }.toSet()
    val roles = m.bootstrap.rows("roles").filter { ids.contains(it.id()) }
    // Without role 1, known roles that all list permissions but none with JOIN_VOICE_CHANNELS leave no targets.
    if (!ids.contains(1) && roles.map { it.id() }.toSet() == ids &&
      roles.all { it.optJSONArray("permissions") != null } &&
      roles.none { strings(it.optJSONArray("permissions")).contains("JOIN_VOICE_CHANNELS") }
    ) return emptyList()
  }
  return m.channels.filter {
    // A channel missing from channelPermissions, or a missing VIEW_CHANNEL or JOIN key, counts as
    // allowed.
    val permissions = m.bootstrap.optJSONObject("channelPermissions")
      ?.optJSONObject(it.id().toString())
      ?.optJSONObject("permissions")
    // Keeps only non-DM VOICE channels of this community.
    it.id("communityId") == community &&
      it.s("type") == "VOICE" &&
      !it.optBoolean("isDm") &&
      (permissions == null || permissions.optBoolean("VIEW_CHANNEL", true)) &&
      (permissions == null || permissions.optBoolean("JOIN", true))
  }
}
