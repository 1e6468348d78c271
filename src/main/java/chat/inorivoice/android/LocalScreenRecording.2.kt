/*
 * Records a shared screen video track, with its audio, to an MP4 file and hands the finished file
 * to the surrounding save controls. Starting attaches a LocalScreenRecording renderer to the track
 * and feeds a RecordingAudio either from local recording playback or, for a remote share, from
 * WebRTC playout after isolating that share. Stopping detaches both sources at once, then stops,
 * muxes and cleans up on the IO dispatcher before calling save. The voice flags
 * shareRecordingActive and callRecordingActive keep this recording from running alongside another
 * one.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.VideoTrack

@Composable
fun LocalScreenRecordingButton(m: InoriModel, track: VideoTrack, aspect: Float) {
    val account = m.accountGeneration
    val revision = m.voiceSelectionRevision
    val local = m.voice.localSharedVideo === track
    // A local share stores owner 0; a remote share captures the current screen owner, and starting
    // is refused when that value is not positive.
    val remoteOwner = if (local) 0 else m.screenOwner
    // A change in any of these keys drops the remembered state below and runs onDispose, so a
    // switch of account, selection, track or owner ends an active recording without saving it.
    key(m, account, revision, track, local, remoteOwner) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var recording = remember { mutableStateOf<LocalScreenRecording?>(null) }
    var audio = remember { mutableStateOf<RecordingAudio?>(null) }
    var preparing = remember { mutableStateOf(false) }
    // Set only in onDispose, this makes isCurrent false, so a save still in flight after disposal
    // discards its file.
    val disposed = remember { mutableStateOf(false) }
    val confirmIsolation = remember { mutableStateOf(false) }
    val voice = m.voice
    // Tears down like a stop but never saves: sources are detached on the calling thread, while
    // stopping, deleting the raw file and closing the audio run on a separate thread.
    DisposableEffect(Unit) {
        onDispose {
            disposed.value = true
            val active = recording.value
            if (active != null) {
                m.voice.detachVideo(active.renderer)
                when {
                    local -> voice.recordingPlayback = null
                    else -> {
                        WebRtcAudioHooks.playout = null
                        voice.isolateRecordedShare(null)
                    }
                }
                voice.shareRecordingActive = false
                val recordingAudio = audio.value
                thread(name = "InoriRecordingCleanup") {
                    active.stop()
                    active.file.delete()
                    recordingAudio?.close()
                }
            }
        }
    }
    // Used both to gate a start and, after the asynchronous mux, to decide whether the result
    // still belongs to this screen.
    val isCurrent = {
        !disposed.value && m.loggedIn && m.accountGeneration == account &&
            m.voiceSelectionRevision == revision &&
            (if (local) voice.localSharedVideo === track
            else m.screenOwner == remoteOwner && voice.video === track)
    }
    // Runs on every stop and every failed start, so device playback is not left routed to the
    // recording or isolated to one share.
    fun disconnectAudio() {
        if (local) voice.recordingPlayback = null else {
            WebRtcAudioHooks.playout = null
            voice.isolateRecordedShare(null)
        }
        voice.shareRecordingActive = false
    }
    fun toggle(save: (File, String) -> Unit) {
        val active = recording.value
        if (active == null) {
            // Start is refused while a call or share recording is active, or for a remote share
            // with no positive owner.
            if (!isCurrent() || voice.callRecordingActive || voice.shareRecordingActive ||
                (!local && remoteOwner <= 0)
            ) return
            // For example, an aspect of 16/9 gives 1280 by 720, and 0.5 gives 360 by 720. An
            // aspect of 10 is clamped to 3, giving 1280 by 426. NaN or 0 falls back to 16/9.
            val camera = aspect.takeIf { it.isFinite() && it > 0f }?.coerceIn(0.35f, 3f) ?: 16f / 9f
            // Longer side is 1280 or 720; the other side is rounded down to an even size.
            val width = if (camera >= 1f) 1280 else ((720f * camera).toInt() and -2)
            val height = if (camera >= 1f) ((1280f / camera).toInt() and -2) else 720
            try {
                val created = LocalScreenRecording(
                    context,
                    m.voice.egl.eglBaseContext,
                    width,
                    height
                )
                // The renderer is attached before recording.value is set, so the catch block finds
                // a recording only when it was created.
                m.voice.attachVideo(track, created.renderer)
                recording.value = created
                val recordingAudio = RecordingAudio(context.cacheDir)
                audio.value = recordingAudio
                voice.shareRecordingActive = true
                if (local) {
                    voice.recordingPlayback = { data, frames, sampleRate ->
                        recordingAudio.add(RecordingAudio.Source.DEVICE, data, frames, sampleRate)
                    }
                } else {
                    voice.isolateRecordedShare(remoteOwner)
                    // Playout from the first 200 ms after isolating the share is not recorded.
                    val playoutStart = System.nanoTime() + 200_000_000L
                    WebRtcAudioHooks.playout = { data, frames, sampleRate ->
                        if (System.nanoTime() >= playoutStart) {
                            recordingAudio.add(
                                RecordingAudio.Source.CALL_PLAYOUT, data, frames, sampleRate
                            )
                        }
                    }
                }
            } catch (_: Exception) {
                // Undoes a partial start: detaches any created renderer, releases its files off
                // the main thread, clears state and audio routing, then reports the error.
                val failed = recording.value
                if (failed != null) {
                    voice.detachVideo(failed.renderer)
                    val recordingAudio = audio.value
                    thread(name = "InoriRecordingCleanup") {
                        failed.stop()
                        failed.file.delete()
                        recordingAudio?.close()
                    }
                }
                recording.value = null
                audio.value = null
                disconnectAudio()
                m.error = m.t("无法启动录制。", "Could not start recording.")
            }
            return
        }

        // State is cleared at once so the button shows "not recording", and preparing keeps it
        // disabled until muxing ends.
        m.voice.detachVideo(active.renderer)
        recording.value = null
        val recordingAudio = audio.value
        audio.value = null
        disconnectAudio()
        preparing.value = true
        // NonCancellable lets the mux and temp-file cleanup finish even if the composition's scope
        // is cancelled by disposal meanwhile.
        scope.launch(NonCancellable) {
            val muxed = withContext(Dispatchers.IO) {
                var destination: File? = null
                try {
                    // The result is null when the video stop or audio finish fails. On an
                    // exception the partial destination is deleted. The finally block always
                    // closes the audio and deletes the raw video file.
                    if (active.stop()) {
                        val captured = recordingAudio
                        if (captured != null && captured.finish()) {
                            val value = File.createTempFile(
                                "inori-recording-mux-",
                                ".mp4",
                                context.cacheDir
                            )
                            destination = value
                            muxRecordedScreen(active.file, captured.file, value)
                            value
                        } else null
                    } else null
                } catch (_: Exception) {
                    destination?.delete()
                    null
                } finally {
                    recordingAudio?.close()
                    active.file.delete()
                }
            }
            preparing.value = false
            // If the screen changed during muxing, the finished file is deleted instead of saved.
            if (!isCurrent()) {
                muxed?.delete()
                return@launch
            }
            if (muxed == null) {
                m.error = m.t("无法保存录制。", "Could not save the recording.")
                return@launch
            }
            // The file name uses the wall-clock time in milliseconds at the moment of saving.
            save(muxed, "Inori-Screen-${System.currentTimeMillis()}.mp4")
        }
    }
    RecordingSaveControls(m, "video/mp4", isCurrent) { busy, save ->
        TextButton(
            {
                // Starting a remote recording first asks for confirmation because it isolates
                // playback; a local start and any stop go straight to toggle.
                if (local || recording.value != null) toggle(save)
                else confirmIsolation.value = true
            },
            enabled =
            !preparing.value && !busy &&
                (recording.value != null ||
                    (!voice.callRecordingActive && !voice.shareRecordingActive))
        ) {
            // The label shows "Saving" while either this mux or the save controls are busy, and
            // otherwise depends on whether a recording exists.
            Text(if (preparing.value || busy) m.t("正在保存录制…", "Saving recording…") else if (recording.value != null) m.t("停止录制", "Stop recording") else m.t("录制共享", "Record share"))
        }
        if (confirmIsolation.value) {
            FixedSurfaceDialog({ confirmIsolation.value = false }) {
                Text(m.t("录制共享", "Record share"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(20.dp))
                Text(m.t("录制期间，你的设备只播放这份共享的声音。停止后恢复频道语音。其他成员不受影响。", "While recording, this device plays only the selected share’s audio. Channel voice returns when recording stops. Other participants are unaffected."), modifier = Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp))
                Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.End, Alignment.Top) {
                    TextButton({ confirmIsolation.value = false }) { Text(m.t("取消", "Cancel")) }
                    // The dialog closes before toggle, which checks isCurrent again, so confirming
                    // after the context changed does nothing.
                    TextButton({ confirmIsolation.value = false; toggle(save) }) { Text(m.t("开始录制", "Start recording")) }
                }
            }
        }
    }
    }
}
