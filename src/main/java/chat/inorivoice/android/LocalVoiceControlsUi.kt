/*
 * Compose controls for local voice input and per-member playback, all reading and writing state
 * held on an InoriModel. The push-to-talk button turns key, focus and pointer events into model
 * calls. The settings screen switches between open-mic and push-to-talk and sets the release
 * delay. The participant and shared-sound controls write per-user levels through setLocalAudio.
 * Each of those writers snapshots accountGeneration and localAudio.realm when composed and drops
 * any change made after either has moved on, as well as when the caller's isActive gate is false.
 */
package chat.inorivoice.android

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
internal fun PushToTalkButton(m: InoriModel) {
    // With push-to-talk off nothing is composed, so turning it off while shown removes the
    // DisposableEffect and fires its onDispose stop.
    if (!m.ptt.enabled) return
    // A voiceChannel of 0, a manual mute or deafen all disable pressing, but releases below still
    // go through so a held state can always end.
    val enabled = m.voiceChannel != 0 && !m.muted && !m.deafened
    // releasing is tested before held, so while both are true the label shows the finishing state.
    val label = when {
        m.ptt.releasing -> m.t("尾音发送中", "Finishing speech")
        m.ptt.held -> m.t("正在说话 · 松开静音", "Talking · release to mute")
        else -> m.t("按住说话", "Hold to talk")
    }
    // Keyed on m: when the button leaves composition or the model instance changes,
    // stopPushToTalkForBackground runs, so transmission cannot outlive the button.
    DisposableEffect(m) { onDispose { m.stopPushToTalkForBackground() } }
    // Losing focus releases because a key held while focus moves away would never deliver its
    // KeyUp here. pointerInput is keyed on enabled, ownId and voiceChannel so the gesture detector
    // restarts and onPress sees the current enabled value.
    Box(
        modifier = Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp)
            .background(if (m.ptt.held) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .onFocusChanged { if (!it.isFocused) m.releaseToTalk() }
            .onPreviewKeyEvent { event ->
                if (event.key !in listOf(Key.Spacebar, Key.Enter, Key.NumPadEnter)) return@onPreviewKeyEvent false
                // repeatCount == 0 skips auto-repeat KeyDowns from a held key, so pressToTalk runs
                // once per physical press.
                if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0 && enabled) m.pressToTalk()
                // KeyUp passes true while focus loss uses the default argument, so releaseToTalk
                // receives different arguments for the two release paths; KeyUp is not gated on
                // enabled.
                if (event.type == KeyEventType.KeyUp) m.releaseToTalk(true)
                // All three keys are consumed even when disabled, so they do not reach later key
                // handlers.
                true
            }
            .focusable(enabled)
            .pointerInput(enabled, m.ownId, m.voiceChannel) { detectTapGestures(onPress = { PushToTalkPressHandler(enabled, m)(this, it) }) }
            .semantics {
                role = Role.Button
                contentDescription = label
                stateDescription = if (m.ptt.held) m.t("麦克风开启", "Microphone transmitting") else m.t("麦克风关闭", "Microphone closed")
                // Accessibility services see the button as disabled whenever pressing would be
                // ignored.
                if (!enabled) disabled()
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, style = MaterialTheme.typography.labelMedium) }
}

@Composable
internal fun VoiceInputSettings(m: InoriModel) {
    Text(m.t("语音输入", "Voice input"), style = MaterialTheme.typography.titleMedium)
    // The Boolean is the value passed to setPushToTalk: false for open mic, true for push-to-talk.
    // The whole row is the selectable target, which is why the RadioButton has a null onClick.
    listOf(false to m.t("持续开启麦克风", "Open microphone"), true to m.t("按住说话", "Push to talk")).forEach { (modeValue, label) ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(m.ptt.enabled == modeValue, role = Role.RadioButton) { m.setPushToTalk(modeValue) },
            verticalAlignment = Alignment.CenterVertically,
        ) { RadioButton(selected = m.ptt.enabled == modeValue, onClick = null); Text(label, Modifier.weight(1f)) }
    }
    Text(
        m.t(
            "按住说话，松开静音。切到后台会停止传声；手动静音和耳机静音优先。本设置仅保存在此设备。",
            "Hold to talk, release to mute. Moving to the background stops transmission. Manual mute and deafen take priority. This setting is saved only on this device.",
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    Text("${m.t("松键延迟", "Release delay")} · ${m.pushToTalkReleaseDelayMs} ms")
    // 0..2000 with 39 steps gives 41 stops 50 ms apart, e.g. the middle stop is 1000 ms. The value
    // is truncated with toInt before storing, and the slider is disabled while push-to-talk is
    // off.
    Slider(
        value = m.pushToTalkReleaseDelayMs.toFloat(),
        onValueChange = { m.setPushToTalkReleaseDelay(it.toInt()) },
        enabled = m.ptt.enabled,
        valueRange = 0f..2000f,
        steps = 39,
        modifier = Modifier.semantics { contentDescription = m.t("松键延迟", "Release delay") },
    )
    Text(
        m.t(
            "仅正常松开时保留尾音；取消手势、静音或切到后台立即停止。",
            "Only a normal release keeps the speech tail. Cancelling, muting or moving to the background stops immediately.",
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    val configuration = LocalConfiguration.current
    // The Space/Enter hint appears only when the configuration reports a keyboard and the hardware
    // keyboard is not hidden.
    if (configuration.keyboard != Configuration.KEYBOARD_NOKEYS && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        Text(
            m.t("键盘：聚焦“按住说话”后按住空格或回车。", "Keyboard: focus Hold to talk, then hold Space or Enter."),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(
        m.t("语音与共享声音可分别调整，仅影响本机播放。", "Voice and shared sound have separate volumes, affecting only your playback."),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun ParticipantAudioSettings(
    m: InoriModel,
    userId: Int,
    isActive: () -> Boolean = { true },
) {
    // No controls are drawn for a non-positive id or for the local user.
    if (userId <= 0 || userId == m.ownId) return
    // level is only used for display. The write lambdas re-read get(userId) and copy one field, so
    // a change to volume keeps the current muted and screenVolume values rather than the composed
    // snapshot.
    val level = m.localAudio.get(userId)
    val sessionGeneration = m.accountGeneration
    val sessionRealm = m.localAudio.realm
    // Ignore changes once the account or audio realm has moved on since composition.
    fun actionIsCurrent() = sessionGeneration == m.accountGeneration &&
        sessionRealm == m.localAudio.realm && isActive()
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // Volume runs 0..3, so the label shows up to 300%; for example, 1.25 becomes 125.
        Text(
            "${m.t("语音音量", "Voice volume")} · ${(level.volume * 100).toInt()}%",
            style = MaterialTheme.typography.titleSmall,
        )
        Slider(
            value = level.volume,
            onValueChange = { if (actionIsCurrent()) m.setLocalAudio(userId, m.localAudio.get(userId).copy(volume = it)) },
            valueRange = 0f..3f,
            modifier = Modifier.semantics {
                contentDescription = m.t(
                    "${m.name(userId)} 的语音音量",
                    "Voice volume for ${m.name(userId)}",
                )
            },
        )
        // The same isActive gate is passed on so the shared-sound slider drops writes under the
        // same conditions as this column.
        SharedSoundSlider(m, userId, isActive)
        // Like the radio rows, the whole row toggles and the Switch only mirrors level.muted.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(level.muted, role = Role.Switch) { if (actionIsCurrent()) m.setLocalAudio(userId, m.localAudio.get(userId).copy(muted = it)) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(m.t("仅在本机静音此成员", "Mute this member locally"), Modifier.weight(1f))
            Switch(checked = level.muted, onCheckedChange = null)
        }
        Text(
            m.t(
                "语音与共享声音；不影响其他成员。按服务器与账号保存在此设备，重新加入时恢复。",
                "Voice and shared audio; other listeners are unaffected. Saved on this device for this server and account, and restored when you rejoin.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun SharedSoundSlider(m: InoriModel, userId: Int, isActive: () -> Boolean = { true }) {
    // These snapshots are taken per composition of this slider and are compared again inside every
    // onValueChange.
    val level = m.localAudio.get(userId); val sessionGeneration = m.accountGeneration; val sessionRealm = m.localAudio.realm
    Text("${m.t("共享声音", "Shared sound")} · ${(level.screenVolume * 100).toInt()}%", style = MaterialTheme.typography.titleSmall)
    // Shared sound is capped at 2.0 (200%), lower than the 3.0 voice cap.
    Slider(
        value = level.screenVolume,
        onValueChange = { if (sessionGeneration == m.accountGeneration && sessionRealm == m.localAudio.realm && isActive()) m.setLocalAudio(userId, m.localAudio.get(userId).copy(screenVolume = it)) },
        valueRange = 0f..2f,
        modifier = Modifier.semantics {
            contentDescription = m.t(
                "${m.name(userId)} 的共享声音音量",
                "Shared sound volume for ${m.name(userId)}",
            )
        },
    )
    // The slider stays enabled while playback is off; the note explains that the stored level
    // takes effect later.
    if (m.deafened || level.muted) {
        Text(
            m.t(
                "当前已关闭播放；取消关闭耳机或本机成员静音后使用此音量。",
                "Playback is muted. This level applies after undeafening or unmuting this member.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun SharedSoundButton(m: InoriModel, userId: Int, compact: Boolean = false) {
    // The same id rules as ParticipantAudioSettings apply, so no button is shown for the local
    // user or an invalid id.
    if (userId <= 0 || userId == m.ownId) return
    val sessionGeneration = m.accountGeneration
    val sessionRealm = m.localAudio.realm
    // ownId is also captured here, so a change of local identity invalidates the menu as well.
    val sessionUser = m.ownId
    // Keyed on the member and all three session values, so any of them changing yields a fresh
    // false and closes an open menu.
    val expanded = remember(userId, sessionGeneration, sessionRealm, sessionUser) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        val label = m.t("调整共享声音", "Adjust shared sound")
        // In compact mode the trigger is a VoiceOption entry instead of an icon button; both only
        // open the menu.
        if (compact) VoiceOption(InoriIcons.graphicEq, label, onClick = { expanded.value = true })
        else FilledTonalIconButton(onClick = { expanded.value = true }) { Icon(InoriIcons.graphicEq, label) }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            Column(Modifier.width(250.dp).padding(12.dp)) {
                Text(m.name(userId), style = MaterialTheme.typography.labelMedium)
                // Writes need the menu still open, an unchanged session and userId still being
                // screenOwner, so a drag that finishes after dismissal or after sharing moves to
                // someone else is dropped.
                SharedSoundSlider(m, userId) {
                    expanded.value &&
                        sessionGeneration == m.accountGeneration &&
                        sessionRealm == m.localAudio.realm &&
                        sessionUser == m.ownId &&
                        m.screenOwner == userId
                }
                Text(
                    m.t("不改变此成员的语音音量。", "Does not change this member's voice volume."),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
