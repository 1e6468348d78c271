/*
 * Builds a voice audio-output picker: a button whose icon follows the current routing device type
 * and toggles a dropdown listing every VoiceOutput option. voiceDeviceLabel maps a platform device
 * type to a short name, used both for the menu's "Current:" header and for the button's state
 * description. VoiceOutputChoices draws one radio-role row per VoiceOutput entry, disables rows
 * not in routing.available and marks routing.selected with a check. VoiceOutputButton owns the
 * open flag and closes the menu only when routing.select returns true; otherwise it reports an
 * error through the model and leaves the menu open.
 */
package chat.inorivoice.android

import android.media.AudioDeviceInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Short user-facing naming of the platform routing device kind. */
internal fun voiceDeviceLabel(m: InoriModel, type: Int?): String = when (type) {
    // Bluetooth and hearing-aid types share one label; any type not listed here, including null,
    // falls through to the system default label.
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_HEARING_AID -> m.t("蓝牙设备", "Bluetooth")
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> m.t("扬声器", "Speaker")
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> m.t("听筒", "Earpiece")
    // Wired and USB headsets share the "Headphones" label.
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_USB_HEADSET -> m.t("耳机", "Headphones")
    else -> m.t("系统默认设备", "System default device")
}

@Composable
internal fun VoiceOutputChoices(
    m: InoriModel,
    routing: VoiceAudioRouting,
    select: (VoiceOutput) -> Unit,
) {
    // selectableGroup lets accessibility services treat the rows below as one radio group.
    Column(Modifier.selectableGroup()) {
        // Shows the device actually in use, which can differ from the chosen option: with
        // Automatic selected and a Bluetooth A2DP device type, the header reads "Current:
        // Bluetooth".
        Text(
            m.t("当前：", "Current: ") + voiceDeviceLabel(m, routing.deviceType),
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
        HorizontalDivider(Modifier.padding(horizontal = 10.dp))
        // Every entry is listed, so unavailable outputs still appear, just disabled and dimmed.
        VoiceOutput.entries.forEach { output ->
            val available = output in routing.available
            // With enabled = available, clicks on unavailable rows are ignored and select is never
            // called for them; heightIn keeps each row at least 48dp tall as a touch target.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .selectable(
                        selected = routing.selected == output,
                        enabled = available,
                        role = Role.RadioButton
                    ) { select(output) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both when expressions have no else branch, so a new VoiceOutput entry will not
                // compile until it gets an icon and a label here.
                Icon(
                    when (output) {
                        VoiceOutput.Automatic -> InoriIcons.headphones
                        VoiceOutput.Speaker -> InoriIcons.volumeUp
                        VoiceOutput.Earpiece -> InoriIcons.call
                    },
                    null, Modifier.size(18.dp),
                    tint = if (available) MaterialTheme.colorScheme.onSurface else
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                )
                Text(
                    when (output) {
                        VoiceOutput.Automatic -> m.t("自动", "Automatic")
                        VoiceOutput.Speaker -> m.t("扬声器", "Speaker")
                        VoiceOutput.Earpiece -> m.t("听筒", "Earpiece")
                    },
                    Modifier.weight(1f), fontSize = 13.sp,
                    color = if (available) MaterialTheme.colorScheme.onSurface else
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                )
                // The check depends only on selection, not availability, so a selected output that
                // has become unavailable still shows it.
                if (routing.selected == output) Icon(
                    InoriIcons.check, null, Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

@Composable
fun VoiceOutputButton(
    m: InoriModel,
    modifier: Modifier = Modifier,
    showRouteState: Boolean = false
) {
    // Local remembered state, so the menu starts closed whenever this button enters composition.
    var open by remember { mutableStateOf(false) }
    // The icon reflects the current output device type. A state description
    // is only added when showRouteState is set.
    val route = m.voice.audioRouting.deviceType
    // The Box anchors the DropdownMenu to the button's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        FilledTonalIconButton(
            onClick = { open = !open },
            modifier.then(
                if (showRouteState) {
                    // Announces the current device, e.g. "Speaker" for TYPE_BUILTIN_SPEAKER.
                    Modifier.semantics { stateDescription = voiceDeviceLabel(m, route) }
                } else {
                    Modifier
                }
            ),
            shape = if (showRouteState) RoundedCornerShape(16.dp) else CircleShape
        ) {
            // Earpiece shows the call icon and speaker or null the volume icon; any other type,
            // such as a wired headset, shows headphones only when showRouteState is true and the
            // volume icon otherwise.
            Icon(when (route) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> InoriIcons.call
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null -> InoriIcons.volumeUp
                else -> if (showRouteState) InoriIcons.headphones else InoriIcons.volumeUp
            }, m.t("选择音频输出", "Choose audio output"), Modifier)
        }
        // The test tag lets UI tests find the menu.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            Modifier.width(208.dp).testTag("voice-output-menu"),
            shape = RoundedCornerShape(14.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // On a failed select the menu stays open and the error is set, so the user can pick
            // another output.
            VoiceOutputChoices(
                m, m.voice.audioRouting,
                { output ->
                    if (m.voice.audioRouting.select(output)) open = false else
                        m.setError(m.t("无法切换到该输出设备，请检查连接", "Cannot switch audio output; check the device"))
                }
            )
        }
    }
}
