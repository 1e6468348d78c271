/*
 * Builds a notification settings screen for one scope, either a community or a non-voice channel.
 * The user picks the scope, sets its local notification mode, turns off community-wide mention
 * alerts, and sets or clears a timed mute. NotificationScopeDialog wraps the screen in a dialog
 * and closes it once the scope is gone or the caller's predicate turns false. Both composables
 * guard every action with a local current() check, which the asynchronous save also re-checks.
 * Menu, saving and error state are remembered per message-collection surface, and a one-second
 * ticker keeps the remaining-minutes text fresh.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * scopeKey preselects a scope, and default is a predicate consulted on every action. Once default
 * returns false, current() fails, the controls are disabled and clicks are ignored.
 */
@Composable
fun NotificationMuteSettings(
    m: InoriModel,
    scopeKey: String? = null,
    default: () -> Boolean = { true },
) {
    // Held as updated state so current(), including the copy captured by a running save coroutine,
    // always calls the newest default lambda.
    val currentDefault = rememberUpdatedState(default)
    // Keys take the form "community:<id>", the same strings used to look up notificationMutes and
    // localNotificationMode. Each key is paired with a localized label.
    val communityScopes = m.communities.map { "community:${it.id()}" to "${m.t("服务器 · ", "Server · ")}${it.s("name")}" }
    // Voice channels and non-positive ids are left out. A selection pointing at one of them falls
    // back to the first listed scope.
    val channelScopes = (m.channels + m.conversations)
        .filter { it.s("type") != "VOICE" && it.id() > 0 }
        .map {
            // The server name is empty when no community matches communityId, and the label then
            // drops the "server / " prefix.
            val serverName = m.communities.firstOrNull { mine -> mine.id() == it.id("communityId") }?.s("name").orEmpty()
            // The label prefers the group conversation name, then the DM peer's name, then the
            // channel's own name. For example, channel 12 in server "Dev" named "general" becomes
            // "Channel · Dev / general".
            val name = m.groupConversation(it.id())?.s("name")
                ?: m.dmPeer(it.id())?.s("name")
                ?: it.s("name")
            "channel:${it.id()}" to "${m.t("频道 · ", "Channel · ")}${if (serverName.isEmpty()) "" else "$serverName / "}$name"
        }
    // Community scopes come first, so the fallback picks the first community whenever there is
    // one.
    val scopes = communityScopes + channelScopes
    // The selection resets when the account generation, navigation revision or scopeKey changes.
    // It starts from scopeKey, else the open channel if its id is positive, else the current
    // community.
    var selected by remember(m.accountGeneration, m.navigationRevision, scopeKey) {
        mutableStateOf(scopeKey ?: if (m.channel > 0) "channel:${m.channel}" else "community:${m.community}")
    }
    // Fall back to the first available scope when the remembered one no longer exists
    val selectedKey = selected.takeIf { value -> scopes.any { it.first == value } } ?: scopes.firstOrNull()?.first.orEmpty()
    // A different selectedKey yields a different surface, so the states keyed on it below start
    // fresh.
    val currentSurface = rememberMessageCollectionSurface(m, selectedKey)
    var menu by remember(currentSurface) { mutableStateOf(false) }
    var durationMenu by remember(currentSurface) { mutableStateOf(false) }
    var saving by remember(currentSurface) { mutableStateOf(false) }
    var error by remember(currentSurface) { mutableStateOf(false) }
    // Holds the wall-clock time that the mute status compares against expiry timestamps.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val animationScope = rememberCoroutineScope()
    // Runs for as long as the composable stays composed and is cancelled when it leaves. It
    // updates the clock once per second.
    LaunchedEffect(Unit) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // True while this surface is still shown for the scope this composition was built for
    fun current(): Boolean {
        // selectedKey is captured from the composition that defined this function, while selected
        // is read live. After the user switches scope, an older closure sees the two differ and
        // returns false.
        if (!currentDefault.value() || !currentSurface.current()) return false
        val currentKey = selected.takeIf { value -> scopes.any { it.first == value } } ?: scopes.firstOrNull()?.first.orEmpty()
        return selectedKey == currentKey
    }

    // Refuses while another save is in flight or when no scope exists. Minutes become an absolute
    // expiry in epoch milliseconds, so 15 gives now + 900_000. A null minutes value passes a null
    // expiry, and remove=true asks for the mute to be cleared.
    fun save(minutes: Int?, remove: Boolean = false) {
        if (!current() || saving || selectedKey.isEmpty()) return
        durationMenu = false
        saving = true
        error = false
        // Runs in the composition's coroutine scope, so leaving the composition cancels it. The
        // finally block still clears saving while the surface stays current.
        animationScope.launch {
            try {
                if (current()) {
                    // The same current guard is handed to saveNotificationMute together with the
                    // scope key, expiry and remove flag.
                    val saved = m.saveNotificationMute(
                        selectedKey,
                        minutes?.let { System.currentTimeMillis() + it * 60_000L },
                        remove,
                        ::current,
                    )
                    // The outcome is dropped if the user moved to another scope meanwhile.
                    if (current()) error = !saved
                }
            } finally {
                if (current()) saving = false
            }
        }
    }

    // key() discards the child composition's remembered state whenever the surface changes.
    key(currentSurface) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(m.t("定时静音", "Timed notification mute"), style = MaterialTheme.typography.titleMedium)
            Text(m.t("暂停所选范围的普通通知和未读点；提及遵循原通知设置，手动未读保留。到期恢复原设置。", "Pause ordinary notifications and unread dots in this scope. Mentions follow your existing notification settings; manual unread markers remain. Previous settings resume when it expires."), style = MaterialTheme.typography.bodySmall)
            // With no scopes, selectedKey is empty, and save would return at once anyway.
            if (scopes.isEmpty()) {
                Text(m.t("加入服务器或频道后可设置", "Join a server or channel to set a mute"))
            } else {
                Box {
                    // The button shows the label of the resolved selectedKey rather than the raw
                    // remembered value.
                    OutlinedButton(
                        onClick = { if (current()) menu = true },
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = m.t("选择静音范围", "Choose mute scope") }, enabled = !saving,
                    ) { Text(scopes.firstOrNull { it.first == selectedKey }?.second.orEmpty(), modifier = Modifier.weight(1f)); Icon(InoriIcons.expandMore, null) }
                    // The height cap keeps long scope lists scrollable inside the menu.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, modifier = Modifier.heightIn(max = 360.dp)) {
                        scopes.forEach { (value, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    if (current() && !saving) selected = value
                                    menu = false
                                },
                            )
                        }
                    }
                }
                Text(m.t("此范围的消息通知", "Message notifications for this scope"), style = MaterialTheme.typography.titleSmall)
                Text(m.t("仅保存到本机当前账号。账号通知总开关优先；频道设置优先于服务器设置。", "Saved for this account on this device. Account notification settings take precedence; channel settings override server settings."), style = MaterialTheme.typography.bodySmall)
                // A null mode means inherit, so the first radio row matches by comparing null with
                // null.
                val currentMode = m.localNotificationMode(selectedKey)
                listOf(
                    Triple(null, "继承上级设置", "Inherit settings"), Triple("all", "所有消息", "All messages"),
                    Triple("mentions", "提及、回复和私信", "Mentions, replies & DMs"), Triple("none", "不提醒", "No notifications")
                ).forEach { (mode, zh, en) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
                            selected = currentMode == mode,
                            enabled = !saving && current(),
                            role = Role.RadioButton,
                        ) {
                            // The mode is written straight to the model without going through the
                            // saving flag or any coroutine.
                            if (current() && !saving) {
                                m.setLocalNotificationMode(selectedKey, mode)
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            currentMode == mode,
                            null,
                            enabled = !saving && current(),
                        )
                        Text(m.t(zh, en), modifier = Modifier.weight(1f))
                    }
                }
                // Mention suppression applies only to community scopes.
                if (selectedKey.startsWith("community:")) {
                    // A malformed id after the colon yields 0.
                    val communityId = selectedKey.substringAfter(':').toIntOrNull() ?: 0
                    // false stands for the @everyone/@here row and true for the role-mention row.
                    // Each is read and written separately per community.
                    listOf(false, true).forEach { roleOnly ->
                        val suppressed = m.localMentionSuppressed(communityId, roleOnly)
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(
                                value = suppressed,
                                enabled = !saving && current(),
                                role = Role.Switch,
                            ) {
                                if (current() && !saving) {
                                    m.setLocalMentionSuppressed(communityId, roleOnly, it)
                                }
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                m.t(
                                    if (roleOnly) "屏蔽身份组提及提醒" else "屏蔽 @everyone 和 @here 提醒",
                                    if (roleOnly) "Suppress role mention alerts" else "Suppress @everyone and @here alerts",
                                ),
                                modifier = Modifier.weight(1f),
                            )
                            Switch(
                                suppressed,
                                null,
                                enabled = !saving && current(),
                            )
                        }
                    }
                    Text(
                        m.t(
                            "直接提及和回复不受影响；所有消息模式仍可作为普通消息提醒。旧服务器缺少提及来源时保留提醒。",
                            "Direct mentions and replies are unaffected. All-message mode can still notify as an ordinary message. Alerts are retained when an older server omits mention sources.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Checks whether the selected scope carries its own mute that is active at the
                // ticking time.
                val active = NotificationMutePolicy.active(m.notificationMutes, selectedKey, now.longValue)
                // For channel scopes this is the owning community's id. It is 0 for community
                // scopes or for a channel that no longer exists.
                val serverId = if (selectedKey.startsWith("channel:")) {
                    m.channels.firstOrNull { it.id() == selectedKey.substringAfter(':').toIntOrNull() }?.id("communityId") ?: 0
                } else {
                    0
                }
                // A channel without its own mute may still be muted through its server
                val inherited = !active && serverId > 0 &&
                    NotificationMutePolicy.active(m.notificationMutes, "community:$serverId", now.longValue)
                // Order matters: an inherited server mute wins, then not muted, then a stored null
                // expiry meaning until turned off. Otherwise remaining minutes round up, so 90 s
                // left shows 2 min and 10 s shows 1. The minimum of 1 also covers a zero or
                // negative difference.
                val status = when {
                    inherited -> m.t("沿用服务器的静音设置", "Muted by server settings")
                    !active -> m.t("未静音", "Not muted")
                    m.notificationMutes.isNull(selectedKey) -> m.t("静音至手动关闭", "Muted until turned off")
                    else -> m.t("剩余 ", "Remaining: ") +
                        ceil((m.notificationMutes.optLong(selectedKey) - now.longValue) / 60_000.0).toLong().coerceAtLeast(1L) +
                        m.t(" 分钟", " min")
                }
                Text(
                    status,
                    color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Switches the selection to the server scope, where the inherited mute can be
                // changed.
                if (inherited) {
                    TextButton(
                        { if (current() && !saving) selected = "community:$serverId" },
                        enabled = !saving,
                    ) { Text(m.t("管理服务器静音", "Manage server mute")) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box {
                        FilledTonalButton({ if (current()) durationMenu = true }, enabled = !saving) { Text(m.t("选择时长", "Choose duration")) }
                        DropdownMenu(expanded = durationMenu, onDismissRequest = { durationMenu = false }) {
                            // The presets are 15 minutes, 1 hour, 8 hours and 24 hours, and null
                            // means muted until turned off.
                            listOf(15, 60, 480, 1440, null).forEach { minutes ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            if (minutes == null) m.t("静音至手动关闭", "Muted until turned off")
                                            else "$minutes" + m.t(" 分钟", " min")
                                        )
                                    },
                                    onClick = { save(minutes) },
                                    enabled = !saving,
                                )
                            }
                        }
                    }
                    // Unmute is offered only for a mute on the selected scope itself, not for one
                    // inherited from the server.
                    TextButton(
                        onClick = { save(null, true) },
                        enabled = active && !saving,
                    ) { Text(m.t("解除静音", "Unmute")) }
                    if (saving) BusySpinner(Modifier.size(24.dp), strokeWidth = 2.dp)
                }
                // The error stays until the next save attempt or a change of surface.
                if (error) Text(m.t("静音设置未保存，请重试", "Mute settings were not saved. Please retry."), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Shows the settings for one scope in a dialog, bound to its own surface and closed when that
 * scope stops being current.
 */
@Composable
fun NotificationScopeDialog(
    m: InoriModel,
    scopeKey: String,
    default: () -> Boolean = { true },
    close: () -> Unit,
) {
    // The prefix keeps this dialog's surface separate from the inner screen's surface, which is
    // keyed by the plain scope key.
    val sessionScopeKey = "notification-settings:$scopeKey"
    val surface = rememberMessageCollectionSurface(m, sessionScopeKey)
    val currentDefaultState = rememberUpdatedState(default)
    // A channel must still exist and be non-voice. A community must exist with isMember absent or
    // true. A malformed id or an unknown prefix counts as gone, and return@any false leaves only
    // that predicate.
    val scopeStillExists = when {
        scopeKey.startsWith("channel:") -> (m.channels + m.conversations).any {
            it.id() == (scopeKey.substringAfter(':').toIntOrNull() ?: return@any false) && it.s("type") != "VOICE"
        }
        scopeKey.startsWith("community:") -> m.communities.any {
            it.id() == (scopeKey.substringAfter(':').toIntOrNull() ?: return@any false) && it.optBoolean("isMember", true)
        }
        else -> false
    }

    fun current() = surface.current() && currentDefaultState.value() && scopeStillExists

    // Read on every recomposition, so a vanished scope or a false default hides the dialog at
    // once.
    val settingsVisible = current()
    // Calls close once when visibility turns false, including immediately if it starts false.
    LaunchedEffect(settingsVisible) {
        if (!settingsVisible) close()
    }
    if (settingsVisible) FixedConfirmationDialog(
        m.t("通知设置", "Notification settings"),
        { surface.dismiss(close) },
        {
            TextButton({ surface.dismiss(close) }) { Text(m.t("关闭", "Close")) }
        },
    ) {
        // Passing this dialog's current as default makes the inner screen stop acting as soon as
        // the dialog's checks fail.
        NotificationMuteSettings(m, scopeKey, ::current)
    }
}
