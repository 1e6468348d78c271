/*
 * Saves a finished recording: the record button hands over a temporary file and a name, which go
 * first to saveRecordingToDirectory on the IO dispatcher. If that fails, a document picker asks
 * the user for a location, and the same file is copied there. Compose state tracks the pending
 * file, whether a write or a picker is outstanding, and whether the composition is gone, so only
 * one save runs at a time. While a recording is pending and idle, retry and discard buttons
 * replace the record button. The temporary file is deleted once it is saved or discarded, or when
 * it is abandoned after disposal.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RecordingSaveControls(
    model: InoriModel,
    mime: String,
    current: () -> Boolean,
    recordButton: @Composable (Boolean, (File, String) -> Unit) -> Unit,
) {
    // The application context is used because the NonCancellable coroutines below can outlive this
    // composition.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // This lets the remembered lambdas read the newest current callback without being rebuilt.
    val currentState = rememberUpdatedState(current)
    val pendingState = remember { mutableStateOf<PendingRecording?>(null) }
    val writingState = remember { mutableStateOf(false) }
    val pickingState = remember { mutableStateOf(false) }
    // This is set on dispose. Together with current(), it decides through active whether a
    // finishing save may still touch the UI or must just drop the file.
    val disposedState = remember { mutableStateOf(false) }
    val contract = ActivityResultContracts.CreateDocument(mime)
    // This is the picker result callback. It acts only while pickingState is set, so a result with
    // no outstanding pick is ignored. A null uri, as when the user cancels, or an inactive screen
    // deletes the pending file.
    val onPicked = remember(scope, context, currentState, model) {
        { uri: Uri? ->
            if (pickingState.value) {
                pickingState.value = false
                val pending = pendingState.value
                if (pending == null) {
                    Unit
                } else if (uri == null || !active(disposedState, currentState)) {
                    discard(pendingState)
                } else {
                    writingState.value = true
                    // The copy must finish even if the composition leaves.
                    scope.launch(NonCancellable) {
                        val saved = withContext(Dispatchers.IO) {
                            runCatching {
                                FileInputStream(pending.file).use { input ->
                                    checkNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { output ->
                                        input.copyTo(output)
                                    }
                                }
                            }.isSuccess
                        }
                        writingState.value = false
                        // On failure the file is kept so Retry can open the picker again, unless
                        // the screen is inactive and no one could retry.
                        if (saved || !active(disposedState, currentState)) discard(pendingState)
                        if (active(disposedState, currentState)) {
                            model.error = if (saved) {
                                model.t("录制已保存。", "Recording saved.")
                            } else {
                                model.t("无法保存录制。", "Could not save the recording.")
                            }
                        }
                    }
                }
            }
            Unit
        }
    }
    val launcher = rememberLauncherForActivityResult(contract, onPicked)
    DisposableEffect(Unit) {
        onDispose {
            disposedState.value = true
            // If a copy is still running, its coroutine deletes the file when it ends, because it
            // then sees disposedState as true.
            if (!writingState.value) discard(pendingState)
        }
    }
    // Retry and Discard appear only when a file is pending and neither a write nor a picker is
    // outstanding.
    if (pendingState.value != null && !writingState.value && !pickingState.value) {
        FlowRow {
            TextButton(onClick = {
                chooseLocation(launcher, model, pendingState, disposedState, currentState, writingState, pickingState)
            }) { Text(model.t("重试保存", "Retry saving")) }
            TextButton(onClick = { discard(pendingState) }) {
                Text(model.t("丢弃录制", "Discard recording"))
            }
        }
    } else {
        val busy = writingState.value || pickingState.value
        val onSave: (File, String) -> Unit = remember(scope, context, mime, launcher, currentState, model) {
            { file: File, name: String ->
                if (active(disposedState, currentState) && pendingState.value == null) {
                    pendingState.value = PendingRecording(file, name)
                    writingState.value = true
                    scope.launch(NonCancellable) {
                        val saved = withContext(Dispatchers.IO) {
                            saveRecordingToDirectory(context, file, name, mime)
                        }
                        writingState.value = false
                        if (saved || !active(disposedState, currentState)) {
                            discard(pendingState)
                        } else {
                            // The direct save failed, so the user chooses a location, and onPicked
                            // then copies the same pending file.
                            chooseLocation(launcher, model, pendingState, disposedState, currentState, writingState, pickingState)
                        }
                        if (saved && active(disposedState, currentState)) {
                            model.error = model.t("录制已保存。", "Recording saved.")
                        }
                    }
                } else {
                    file.delete()
                }
            }
        }
        recordButton(busy, onSave)
    }
}

/**
 * Deletes the pending file, if any, and clears the slot so that a new recording is accepted.
 */
private fun discard(state: MutableState<PendingRecording?>) {
    state.value?.file?.delete()
    state.value = null
}

/**
 * This is true only while the composition lives and the caller's current() returns true.
 */
private fun active(disposedState: MutableState<Boolean>, currentState: State<() -> Boolean>) =
    !disposedState.value && currentState.value()

private fun chooseLocation(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    model: InoriModel,
    pendingState: MutableState<PendingRecording?>,
    disposedState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    writingState: MutableState<Boolean>,
    pickingState: MutableState<Boolean>,
) {
    val pending = pendingState.value ?: return
    // This guard prevents a second picker launch. pickingState is set before launching so that
    // onPicked accepts the result.
    if (active(disposedState, currentState) && !writingState.value && !pickingState.value) {
        pickingState.value = true
        try {
            launcher.launch(pending.name)
        } catch (e: RuntimeException) {
            pickingState.value = false
            if (active(disposedState, currentState)) {
                model.error = model.t("无法打开保存位置。", "Could not open the save location.")
            }
        }
    }
}
