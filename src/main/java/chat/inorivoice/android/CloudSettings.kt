/*
 * Builds the account sync screen, with notification mode choices, a sound switch, mute settings,
 * the list of draft conflicts, bookmarks and the message inbox. All local state is keyed on
 * m.accountGeneration, so switching accounts gives fresh conflicts, busy and active holders.
 * rememberMessageInbox drives loading through loadInbox, which refreshes the cloud and then
 * rereads the conflicts. The local busy flag and the inbox's own busy flag combine into working,
 * which disables every control while either is set.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable fun CloudSettings(m: InoriModel) {
    val generation = m.accountGeneration
    // Keyed on generation, so a new account starts with an empty conflict list until the first
    // load finishes.
    val conflicts = remember(generation) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val busy = remember(generation) { mutableStateOf(false) }
    // Cleared on dispose so coroutines finishing later leave the busy flag alone.
    val active = remember(generation) { mutableStateOf(true) }
    // The effect's key is generation, so this also runs when the account changes, not only when
    // the screen leaves composition.
    DisposableEffect(generation) { onDispose { active.value = false } }
    val collectionSurface = rememberMessageCollectionSurface(m, "cloud-message-inbox")
    // The conflicts holder is among the keys, so a new account also rebuilds this lambda and it
    // never writes into the old account's state.
    val loadInbox = remember(m, collectionSurface, conflicts) {
        suspend {
            m.refreshCloud()
            // The cloud refresh always runs, but the conflict list is replaced only when
            // collectionSurface.current() returns true.
            if (collectionSurface.current()) conflicts.value = m.cloud.conflicts()
        }
    }
    val inbox = rememberMessageInbox(m, "cloud-message-inbox-state", loadInbox)
    // Either source of busy state disables all buttons, radios and switches below.
    val working = busy.value || inbox.busy
    fun preference(key: String, value: Any) {
        // Taps that arrive while work is running are dropped, so this screen starts at most one
        // preference save at a time.
        if (working) return
        busy.value = true
        m.run {
            // The finally block clears busy even if the save throws, but only while this
            // composition is still active.
            try { m.saveAccountPreference(key, value) } finally { if (active.value) busy.value = false }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(m.t("账号同步与收件箱", "Account sync & inbox"), style = MaterialTheme.typography.titleLarge) }
        item { Text(m.t("文字草稿、语言和主题随账号同步。设备与编码设置只保留在本机。", "Text drafts, language and theme sync with your account. Devices and encoders stay on this device.")) }
        item {
            TextButton(onClick = { inbox.load() }, enabled = !working) { Text(m.t("刷新", "Refresh")) }
            if (working) BusyBar(Modifier.fillMaxWidth())
        }
        item {
            Text(m.t("账号消息通知", "Account message notifications"))
            listOf(
                Triple("all", "所有消息", "All messages"),
                Triple("mentions", "提及、回复和私信", "Mentions, replies & DMs"),
                Triple("none", "不提醒", "Mute messages")
            ).forEach { (value, zh, en) ->
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
                    selected = m.notificationMode == value, enabled = !working, role = Role.RadioButton,
                    onClick = { preference("notifications", value) }
                ), verticalAlignment = Alignment.CenterVertically) {
                    // onClick is null because the selectable Row handles the tap, which keeps one
                    // touch target at least 48dp tall.
                    RadioButton(m.notificationMode == value, onClick = null, Modifier.padding(end = 12.dp), enabled = !working)
                    Text(m.t(zh, en))
                }
            }
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(
                value = m.interfaceSounds, enabled = !working, role = Role.Switch,
                onValueChange = { preference("soundEffects", it) }
            ), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(m.t("界面提示音", "Interface sound effects"), Modifier.weight(1f).padding(end = 12.dp))
                // The null change handler leaves toggling to the Row's toggleable modifier, so the
                // whole row is the touch target.
                Switch(m.interfaceSounds, null, enabled = !working)
            }
        }
        item { NotificationMuteSettings(m) }
        // Each key joins channelId and parentMessageId, for example channel 12 and parent 34 give
        // "12:34". LazyColumn needs keys to be unique, so each pair may appear only once in the
        // list.
        items(
            conflicts.value,
            key = { draft -> "${draft.id("channelId")}:${draft.id("parentMessageId")}" }
        ) { draft ->
            Column {
                Text("${m.t("草稿冲突 · 频道 ", "Draft conflict · channel ")}${draft.id("channelId")}")
                // Shows at most 160 characters of the plain-text form of the draft content.
                Text(plain(draft.s("content")).take(160))
                Row {
                    // keepLocal is true for "Keep local" and false for "Use cloud", and
                    // resolveCloudDraft receives it unchanged.
                    listOf(Triple(true, "保留本地", "Keep local"), Triple(false, "使用云端", "Use cloud")).forEach { (keepLocal, zh, en) ->
                        TextButton(onClick = {
                            busy.value = true
                            m.run {
                                try {
                                    m.resolveCloudDraft(
                                        draft.id("channelId"),
                                        draft.id("parentMessageId"),
                                        keepLocal
                                    )
                                    // The list is reread only if the screen is still shown and the
                                    // account has not changed since this click, so results for an
                                    // old account are never shown.
                                    if (active.value && generation == m.accountGeneration) {
                                        conflicts.value = m.cloud.conflicts()
                                    }
                                } finally {
                                    if (active.value) busy.value = false
                                }
                            }
                        }, enabled = !working) { Text(m.t(zh, en)) }
                    }
                }
            }
        }
        item { BookmarksEntry(m) }
        // Only the local busy flag is passed here; the inbox's own busy state is carried inside
        // inbox.
        messageInboxItems(m, inbox, m.t("暂无通知", "No notifications"), blocked = busy.value)
    }
}
