/*
 * Compose UI for starting and answering private voice calls. CallButton starts an outgoing call
 * and asks for RECORD_AUDIO first when it is missing. PrivateCallUi draws the call dialog: decline
 * or hang up, answer, status and timer, group members, and in-call voice controls. Before either
 * one launches the permission prompt, it stores a MediaPermissionContext. The result callback acts
 * only if that stored context is still set and still matches the model. PrivateCallUi also checks
 * that the account generation and call id are unchanged before it accepts or ends a call.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
internal fun CallButton(m: InoriModel) {
    val context = LocalContext.current
    // Non-null only while a permission prompt is outstanding. It disables the button and blocks a
    // second launch.
    val pendingContext = remember { mutableStateOf<MediaPermissionContext?>(null) }
    // Cleared on dispose, so a result that arrives after leaving composition finds null and is
    // ignored.
    DisposableEffect(Unit) { onDispose { pendingContext.value = null } }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val requested = pendingContext.value
        // Cleared before acting, so each request is used once. A null or non-matching context
        // drops the result with no call and no error.
        pendingContext.value = null
        if (requested?.matches(m) == true) {
            if (granted) {
                // Passes the context captured before the prompt. The direct path below calls
                // without one because permission was already held.
                m.run { m.startPrivateCall(requested) }
            } else {
                m.setError(m.t("通话需要麦克风权限，请重试或取消。", "Microphone permission is required. Try again or cancel."))
            }
        }
    }
    Glyph(
        InoriIcons.call,
        m.t("语音通话", "Voice call"),
        enabled = pendingContext.value == null && !m.startingPrivateCall,
    ) {
        // Catches a second tap that lands before recomposition disables the glyph.
        if (pendingContext.value != null) return@Glyph
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) {
            m.startPrivateCall()
        } else {
            pendingContext.value = MediaPermissionContext(m)
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}

@Composable
fun PrivateCallUi(m: InoriModel, call: JSONObject) {
    val callId = s(call, "id")
    // Captured when composed. isCurrentCall compares it with the live value to spot an account
    // change.
    val captureGeneration = m.accountGeneration
    val context = LocalContext.current
    // The call is incoming when we are the callee. The peer is then the caller, otherwise the
    // callee.
    val incoming = id(call, "calleeId") == m.ownId
    val peerId = id(call, if (incoming) "callerId" else "calleeId")
    val ringing = s(call, "state") == "ringing"
    val voiceChannelId = id(call, "channelId")
    // A call counts as a voice call only once it is active with a positive channel id. voiceReady
    // also needs the model's voice channel and the engine's connected channel to be that id, with
    // no reconnect running. The timer and voice controls depend on it.
    val isVoiceCall = s(call, "state") == "active" && voiceChannelId > 0
    val voiceReady = isVoiceCall && m.voiceChannel == voiceChannelId &&
        m.voice.connectedChannel == voiceChannelId && !m.reconnecting
    // Keyed on account generation and call id, so a new call or account starts with no pending
    // request and no error.
    val requestedMediaContext = remember(captureGeneration, callId) {
        mutableStateOf<MediaPermissionContext?>(null)
    }
    val permissionError = remember(captureGeneration, callId) { mutableStateOf("") }
    DisposableEffect(captureGeneration, callId) {
        onDispose { requestedMediaContext.value = null }
    }
    // Still the same account and the same call this dialog was opened for.
    val isCurrentCall = {
        captureGeneration == m.accountGeneration && m.privateCall?.let { s(it, "id") } == callId
    }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val requested = requestedMediaContext.value
        requestedMediaContext.value = null
        // A result counts only if the request matches, the account and call are unchanged, and the
        // call is still ringing. A prompt answered after the call was ended or accepted does
        // nothing.
        if (requested?.matches(m) == true && isCurrentCall()) {
            if (m.privateCall?.let { s(it, "state") } != "ringing") return@rememberLauncherForActivityResult
            if (granted) {
                m.run { m.acceptPrivateCall(requested) }
            } else {
                permissionError.value = m.t(
                    "通话需要麦克风权限，请重试或拒绝来电。",
                    "Microphone permission is required. Try again or decline the call.",
                )
            }
        }
    }
    // Keyed on callId only, so the last shown value survives voiceReady dropping during a
    // reconnect.
    val elapsed = remember(callId) { mutableLongStateOf(0L) }
    // The effect restarts whenever voiceReady changes. The loop runs only while it was true at
    // launch and stops when the effect is cancelled.
    LaunchedEffect(callId, voiceReady) {
        while (voiceReady) {
            // Counts seconds since acceptedAt. If acceptedAt is absent, it falls back to now and
            // gives 0. A clock behind acceptedAt is clamped to 0.
            elapsed.longValue = ((System.currentTimeMillis() -
                call.optLong("acceptedAt", System.currentTimeMillis())) / 1000).coerceAtLeast(0L)
            delay(1000)
        }
    }
    val title = if (s(call, "kind") == "group") s(call, "groupName") else m.name(peerId)
    // onDismiss is a no-op, so the call can only be left through the buttons.
    FixedConfirmationDialog(
        title = title,
        onDismissRequest = {},
        actions = {
            TextButton(onClick = {
                requestedMediaContext.value = null
                if (isCurrentCall()) m.endPrivateCall()
            }) {
                // Reads "Decline" only for an incoming call that is still ringing. Every other
                // state reads "Hang up".
                Text(
                    m.t(if (ringing && incoming) "拒绝" else "挂断", if (ringing && incoming) "Decline" else "Hang up"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (incoming && ringing) {
                // Disabled while a permission prompt is pending or an accept is already in
                // progress.
                Button(
                    enabled = requestedMediaContext.value == null && !m.acceptingPrivateCall,
                    onClick = {
                        if (!isCurrentCall()) return@Button
                        if (m.privateCall?.let { s(it, "state") } != "ringing") return@Button
                        permissionError.value = ""
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            m.acceptPrivateCall()
                        } else {
                            requestedMediaContext.value = MediaPermissionContext(m)
                            // If launch throws, the pending request is cleared so the button
                            // enables again, and an error is shown instead.
                            try {
                                permission.launch(Manifest.permission.RECORD_AUDIO)
                            } catch (_: RuntimeException) {
                                requestedMediaContext.value = null
                                permissionError.value = m.t(
                                    "无法打开麦克风权限提示，请重试。",
                                    "Could not open the microphone permission prompt. Try again.",
                                )
                            }
                        }
                    },
                ) { Text(m.t("接听", "Answer")) }
            }
        },
    ) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ConnectionRecoveryStatus(m)
            // The permission error only shows while ringing. The polite live region lets screen
            // readers announce it.
            if (ringing && permissionError.value.isNotBlank()) {
                Text(
                    text = permissionError.value,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            Avatar(m, m.user(peerId), size = 80)
            // After connecting, the text is minutes:seconds with no hours. For example, 125 s
            // shows "02:05" and 3725 s shows "62:05".
            Text(
                when {
                    ringing && incoming -> m.t("邀请你进行语音通话", "Incoming voice call")
                    ringing -> m.t("正在呼叫…", "Calling…")
                    !voiceReady -> m.t("正在连接…", "Connecting…")
                    else -> "%02d:%02d".format(elapsed.longValue / 60, elapsed.longValue % 60)
                },
                fontWeight = FontWeight.Medium,
            )
            if (s(call, "kind") == "group") {
                val participants = call.optJSONArray("groupParticipantIds")
                // A missing array gives an empty range and an empty string. The !! is reached only
                // when the array exists.
                val names = (0 until (participants?.length() ?: 0)).joinToString(" · ") {
                    m.name(participants!!.optInt(it))
                }
                Text(names)
            }
            if (voiceReady) {
                PushToTalkButton(m)
                Row(verticalAlignment = Alignment.Top) {
                    // Deafened counts as silent, so the mic icon shows off and the button reads
                    // "Unmute" while deafened.
                    val silent = m.muted || m.deafened
                    Glyph(
                        icon = if (silent) InoriIcons.micOff else InoriIcons.mic,
                        label = m.t(if (silent) "取消静音" else "静音", if (silent) "Unmute" else "Mute"),
                    ) { m.toggleMute() }
                    Glyph(
                        icon = if (m.deafened) InoriIcons.volumeOff else InoriIcons.headphones,
                        label = m.t(if (m.deafened) "打开耳机" else "关闭耳机", if (m.deafened) "Undeafen" else "Deafen"),
                    ) { m.toggleDeafen() }
                    VoiceOutputButton(m)
                }
            }
        }
    }
}
