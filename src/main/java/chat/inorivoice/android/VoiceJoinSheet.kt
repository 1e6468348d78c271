/*
 * The join sheet of a voice channel (a channel row, or an event held in one): the preview of who
 * is in it with a start-muted toggle and the join button. Joining asks for the microphone first
 * when it is missing, applies the start-muted choice and switches from a channel already joined.
 * onDone runs after a join, when the joined channel is opened, and when the sheet closes.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import org.json.JSONObject

@Composable
fun VoiceJoinSheet(m: InoriModel, target: JSONObject, onDone: () -> Unit) {
    val context = LocalContext.current
    // An event names its channel in channelId; a channel row is the channel itself.
    val channelId = target.optInt("channelId").takeIf { it > 0 } ?: target.id()
    val channel = m.channels.firstOrNull { it.id() == channelId }
    val account = m.accountGeneration
    val startMuted = remember(channelId) { mutableStateOf(m.muted) }
    val error = remember(channelId) { mutableStateOf("") }
    val busy = remember(channelId) { mutableStateOf(false) }
    val sameRoom = m.voiceChannel == channelId
    val allowed = m.bootstrap.optJSONObject("channelPermissions")?.optJSONObject(channelId.toString())?.optJSONObject("permissions")
        ?.optBoolean("JOIN") ?: m.can("JOIN_VOICE_CHANNELS")
    // Still the sheet's account and channel, so a late result of the prompt or the join does nothing.
    fun current() = m.loggedIn && account == m.accountGeneration && m.channels.any { it.id() == channelId }
    fun join() {
        if (busy.value || !current()) return
        busy.value = true
        error.value = ""
        m.muted = startMuted.value
        m.run {
            try {
                m.joinVoice(channelId, ::current, m.voiceChannel != 0)
                if (current()) onDone()
            } catch (e: Exception) {
                if (current()) error.value = failureText(m, e)
            } finally {
                busy.value = false
            }
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) join() else error.value = m.t("加入语音需要麦克风权限。", "Joining voice needs the microphone permission.")
    }
    VoiceJoinPreview(
        m = m,
        roomName = channel?.s("name") ?: target.s("name"),
        members = m.voiceMap.optJSONObject(channelId.toString())?.optJSONObject("users"),
        startMuted = startMuted.value,
        ready = m.loggedIn && channel != null && !busy.value,
        sameRoom = sameRoom,
        error = error.value,
        allowed = allowed || sameRoom,
        onToggleMute = { startMuted.value = !startMuted.value },
        onMember = { selectVoiceUser(m, it.toString()) },
        onDismiss = onDone,
        onJoin = {
            when {
                sameRoom -> { m.setPage("voice"); onDone() }
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> join()
                else -> permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
    )
}
