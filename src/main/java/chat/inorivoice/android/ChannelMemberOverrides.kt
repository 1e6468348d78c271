/*
 * The REST version of the channel permission editor: one member's explicit allow and deny bits,
 * loaded from and patched to /api/channels/<id>/permissions. ChannelEditor now opens
 * ChannelPermissions (ChannelManagement.7.kt) over RPC; this version needs a REST client, a
 * permission catalogue and an owner scope that nothing declares, and is left out of the build
 * (build-exclude.txt, README).
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Edits one member's explicit allow and deny bits on this channel, loading them from the server
 * each time the target changes and patching only the fields that differ from what was loaded.
 */
@Composable
private fun ChannelMemberOverrides(
    m: InoriModel,
    ch: JSONObject,
    targetId: Int? = null,
    stillCurrent: () -> Boolean = { true },
    close: () -> Unit,
) {
    // The first target is, in order, the given targetId, then the channel's categoryId when it is
    // non-zero, then the current member.
    var targetId by remember { mutableIntStateOf(targetId ?: id(ch, "categoryId").takeIf { it != 0 } ?: m.member) }
    // These values are keyed on targetId, so picking another member resets them to 0 until that
    // member's overrides have loaded.
    val baseBits = rememberSaveable(targetId) { mutableLongStateOf(0L) }
    val baseDenied = rememberSaveable(targetId) { mutableLongStateOf(0L) }
    var allow by rememberSaveable(targetId) { mutableLongStateOf(0L) }
    var deny by rememberSaveable(targetId) { mutableLongStateOf(0L) }
    // savedTargetId only equals targetId after a successful load for that target, and Save stays
    // disabled until it does. That keeps the bits of one member from being saved for another.
    var savedTargetId by rememberSaveable(targetId) { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var committed by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val loadError = remember { mutableStateOf("") }
    var requireEditorClose by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableIntStateOf(0) }
    val channelId = id(ch)

    // The load runs again when the channel, the target or reloadKey changes. The Retry button
    // increments reloadKey to trigger another attempt.
    LaunchedEffect(channelId, targetId, reloadKey) {
        loading = true
        loadError.value = ""
        val response = runCatching { io.callApi("GET", "/api/channels/$channelId/permissions?targetUserId=$targetId") }
        // If the channel went stale, the effect stops without clearing loading, so the dialog
        // keeps showing the busy bar while valid() dismisses the editor.
        if (!stillCurrent()) return@LaunchedEffect
        response.onSuccess {
            // Only the TARGET_USER entry is read. If it is missing, a load error is shown instead
            // of bits.
            val resolved = it.optJSONObject("targets")?.optJSONObject("TARGET_USER")
            if (resolved == null) {
                loadError.value = m.t("权限目标不可用。", "Permission target is unavailable.")
                loading = false
                return@LaunchedEffect
            }
            // Bits are masked with allPermissions, and denied drops every bit that is also
            // allowed, so allow and deny start disjoint. With allow 0b0110 and deny 0b0011, deny
            // becomes 0b0001, assuming allPermissions covers those bits.
            val baseline = resolved.optLong("allow") and allPermissions
            val denied = resolved.optLong("deny") and allPermissions and baseline.inv()
            baseBits.longValue = baseline
            baseDenied.longValue = denied
            allow = baseline
            deny = denied
            savedTargetId = targetId
        }.onFailure { if (it is CancellationException) throw it else loadError.value = m.errorText(it) }
        loading = false
    }
    FixedSurfaceDialog(onDismissRequest = { if (!busy) close() }) {
        Column(
            Modifier.heightIn(max = 720.dp).imePadding()
                .verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(m.t("覆盖权限", "Permissions overrides"))
            // While loading, only the title and busy bar are drawn. The early return skips the
            // chips, the toggles and Save.
            if (loading) { BusyBar(); return@Column }
            // On a load failure, only Retry and Close are offered, so stale or zero bits can't be
            // edited.
            if (loadError.value.isNotEmpty()) {
                Text(loadError.value, color = MaterialTheme.colorScheme.error)
                Button(
                    onClick = { reloadKey++ },
                    enabled = !busy,
                ) { Text(m.t("重新加载", "Retry")) }
                TextButton(onClick = close, enabled = !busy) { Text(m.t("关闭", "Close")) }
                return@Column
            }
            LazyRow {
                items(m.members) {
                    FilterChip(
                        targetId == id(it),
                        { targetId = id(it) },
                        { Text(it.optString("displayName")) },
                        Modifier.padding(end = 6.dp),
                        enabled = !busy && !committed,
                    )
                }
            }
            // Only catalog entries marked channel, with a non-empty name, become rows, mapped to 1
            // shl bit. If two entries share a name, toMap keeps the later one.
            val bits = remember(m.permissionCatalog) {
                m.permissionCatalog
                    .filter { it.optBoolean("channel") }
                    .mapNotNull { item ->
                        item.optString("name").takeIf(String::isNotEmpty)?.let { name ->
                            name to (1L shl item.optInt("bit"))
                        }
                    }
                    .toMap()
            }
            bits.forEach { (name, bit) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f))
                    // The three buttons set a bit to neutral, allow or deny. Each one keeps allow
                    // and deny disjoint, and neutral clears the bit in both masks.
                    TextButton(
                        { allow = allow and bit.inv(); deny = deny and bit.inv() },
                        enabled = !busy && !committed,
                    ) {
                        Text("⚪")
                    }
                    TextButton(
                        {
                            allow = allow or bit
                            deny = deny and bit.inv()
                        },
                        enabled = !busy && !committed,
                    ) {
                        Text("🟢")
                    }
                    TextButton(
                        { deny = deny or bit; allow = allow and bit.inv() },
                        enabled = !busy && !committed,
                    ) {
                        Text("🔴")
                    }
                }
            }
            // The note only appears when the selected target is the current member.
            if (targetId == m.member) Text(
                m.t(
                    "此页只修改你选择的成员显式覆盖，不代表你的实际权限，也不能用于编辑自己的覆盖。服务器仍会重新校验。",
                    "This page edits explicit overrides for the selected member, not your effective access, and cannot be used on yourself. The server independently validates every change.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            if (busy) BusyBar()
            if (error.value.isNotEmpty()) {
                Text(
                    if (requireEditorClose) m.t(
                        "覆盖权限已保存，分类已改变。请关闭并重新打开后再修改。",
                        "Permission overrides were saved. The category changed. Close and reopen before editing again.",
                    ) else error.value,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Before any request, this refuses to save when the loaded target isn't the selected
            // one, when allow and deny overlap, or when they set more than 64 bits between them.
            // committed is reset so that Save stays usable.
            Button(
                onClick = {
                    if (targetId != savedTargetId ||
                        allow.countOneBits() + deny.countOneBits() > 64 ||
                        allow and deny != 0L
                    ) {
                        error.value = m.t("当前覆盖太多", "Too many overrides")
                        committed = false
                        return@Button
                    }
                    if (!perform(
                            busy = { busy = it },
                            committed = { committed = it },
                            error = error,
                        ) {
                            val owner = ownerManagementScope(
                                actor = m.member.takeIf { it > 0 },
                                target = targetId,
                                owner = id(community),
                                own = targetId == m.member,
                            )
                            // Each field is patched only when it differs from its loaded baseline,
                            // so an unchanged allow mask sends no request. The dialog stays open
                            // after a successful save.
                            if (allow != baseBits.longValue) patch(
                                m,
                                "/api/channels/$channelId/permissions/overwrites",
                                JSONObject()
                                    .put("targetUserId", targetId)
                                    .put("field", "allow")
                                    .put("value", allow),
                                owner,
                            )
                            val denyBase = baseDenied.longValue
                            if (deny != denyBase) patch(
                                m,
                                "/api/channels/$channelId/permissions/overwrites",
                                JSONObject()
                                    .put("targetUserId", targetId)
                                    .put("field", "deny")
                                    .put("value", deny),
                                owner,
                            )
                        }
                    ) return@Button
                    m.message = m.t("覆盖权限已更新", "Overrides updated")
                },
                enabled = !loading && !busy && !committed && !requireEditorClose && targetId == savedTargetId,
            ) { Text(m.t("保存", "Save")) }
            // Close is disabled only while a request is running, so the dialog can also be closed
            // after a failed save.
            TextButton(onClick = close, enabled = !busy) { Text(m.t("关闭", "Close")) }
        }
    }
}
