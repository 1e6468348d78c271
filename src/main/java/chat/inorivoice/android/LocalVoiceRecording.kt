/*
 * Provides a Compose button that records the local microphone together with call playout into a
 * WAV file and passes the file to a save flow. The outer composable rebuilds the control whenever
 * the account, voice selection or channel changes, so each instance holds one snapshot of those
 * values, and isCurrent compares the live model against it before acting. start installs capture
 * hooks on the engine and WebRtcAudioHooks, and detach removes them. Stopping finishes the file on
 * the IO dispatcher, then either saves or deletes it.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LocalVoiceRecordingButton(m: InoriModel) {
    // key gives VoiceRecordingControl fresh remembered state whenever one of these values changes.
    // For example, moving voiceChannel from 3 to 4 disposes the old control, which runs its
    // onDispose cleanup.
    key(
        m,
        m.accountGeneration,
        m.voiceSelectionRevision,
        m.voiceChannel
    ) {
        VoiceRecordingControl(m)
    }
}

@Composable
private fun VoiceRecordingControl(model: InoriModel) {
    val context = LocalContext.current.applicationContext
    val engine = model.voice
    val scope = rememberCoroutineScope()
    // These values are read once per instance and then compared against the live model by
    // isCurrent.
    val generation = model.accountGeneration
    val voiceChannel = model.voiceChannel
    val selectionRevision = model.voiceSelectionRevision
    val recording = remember { mutableStateOf<RecordingAudio?>(null) }
    val finalizing = remember { mutableStateOf(false) }
    // Lets the finish coroutine, which can outlive the composition, see that the control is gone.
    val disposed = remember { mutableStateOf(false) }

    DisposableEffect(Unit) { onDispose {
        // Setting this first makes a pending finish coroutine treat its result as stale and delete
        // the file.
        disposed.value = true
        recording.value?.let {
            detach(engine)
            // Close the unfinished recording off the composition thread.
            thread(name = "InoriRecordingCleanup") { it.close() }
        }
    } }

    RecordingSaveControls(
        model,
        "audio/wav",
        { isCurrent(model, generation, selectionRevision, voiceChannel, disposed) }
    ) { recordingActive, saveRecording ->
        val occupiedByPlayback =
            recording.value == null && (engine.callRecordingActive || engine.shareRecordingActive)
        TextButton(
            enabled = voiceChannel > 0 && !finalizing.value && !recordingActive &&
                !occupiedByPlayback,
            onClick = {
                if (!isCurrent(model, generation, selectionRevision, voiceChannel, disposed)) return@TextButton
                val active = recording.value
                if (active == null) start(engine, context, model, recording)
                else {
                    // The hooks are cleared before finish runs, so no more audio is added to the
                    // file.
                    detach(engine)
                    recording.value = null
                    // Keeps the button disabled until the coroutine has finished the file and
                    // either saved or deleted it.
                    finalizing.value = true
                    // NonCancellable lets the finish and the save-or-delete still run if the
                    // remembered scope is cancelled on disposal.
                    scope.launch(NonCancellable) {
                        val ok = withContext(Dispatchers.IO) { active.finish() }
                        finalizing.value = false
                        // A failed finish, or a changed context such as a logout, a new account
                        // generation, or another channel or selection, discards the file. The
                        // error is only shown while the context is still current.
                        if (!ok || !isCurrent(model, generation, selectionRevision, voiceChannel, disposed)) {
                            active.file.delete()
                            if (isCurrent(model, generation, selectionRevision, voiceChannel, disposed)) {
                                model.error = model.t(
                                    "无法保存录制。",
                                    "Could not save the recording."
                                )
                            }
                        } else saveRecording(
                            active.file,
                            "Inori-Voice-${System.currentTimeMillis()}.wav"
                        )
                    }
                }
            },
        ) {
            Text(
                if (finalizing.value || recordingActive) {
                    model.t("正在保存录制…", "Saving recording…")
                } else if (recording.value != null) {
                    model.t("停止语音录制", "Stop voice recording")
                } else model.t("录制语音", "Record voice")
            )
        }
    }
}

/**
 * True only while the control is not disposed, the model is logged in, and all three snapshot
 * values still match the model.
 */
private fun isCurrent(
    model: InoriModel,
    generation: Long,
    selectionRevision: Long,
    voiceChannel: Int,
    disposed: MutableState<Boolean>
): Boolean =
    !disposed.value && model.loggedIn && model.accountGeneration == generation &&
        model.voiceSelectionRevision == selectionRevision &&
        model.voiceChannel == voiceChannel

/**
 * Leaves shareRecordingActive untouched.
 */
private fun detach(engine: VoiceEngine) {
    engine.recordingMicrophone = null
    WebRtcAudioHooks.playout = null
    engine.callRecordingActive = false
}

private fun start(
    engine: VoiceEngine,
    context: Context,
    model: InoriModel,
    recording: MutableState<RecordingAudio?>
) {
    // Only one recording may hold the microphone and playout hooks at a time.
    if (engine.callRecordingActive || engine.shareRecordingActive) return
    try {
        // If this constructor throws, nothing has been set yet, and the catch block only reports
        // the error.
        val active = RecordingAudio(context.cacheDir)
        recording.value = active
        engine.callRecordingActive = true
        // Both hooks feed the same RecordingAudio, tagged by Source, and convert the sample count
        // and rate to Int.
        engine.recordingMicrophone = { bytes, samples, rate ->
            active.add(
                RecordingAudio.Source.MIC,
                bytes,
                samples.toInt(),
                rate.toInt()
            )
        }
        WebRtcAudioHooks.playout = { bytes, samples, rate ->
            active.add(
                RecordingAudio.Source.CALL_PLAYOUT,
                bytes,
                samples.toInt(),
                rate.toInt()
            )
        }
    } catch (_: Exception) {
        model.error = model.t("无法开始录音。", "Could not start voice recording.")
    }
}
