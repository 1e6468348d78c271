/*
 * Keeps a user-chosen storage folder in private shared preferences and copies recording files into
 * it. saveRecordingToDirectory reads the stored tree URI, creates a new document in that folder
 * and streams the source file into it. It returns false when no folder is set or any step fails.
 * RecordingDestinationSetting launches the system folder picker, takes persistable read/write
 * access to the chosen tree, stores it under the shared key and releases any earlier grant.
 * Because both use the same preference file and key, the folder chosen here decides where
 * saveRecordingToDirectory writes.
 */
package chat.inorivoice.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.File

/**
 * The stored value is the picked tree URI in string form; when it is absent, saving is refused.
 */
private const val directoryKey = "recording-directory"

private fun preferences(context: Context) = context.getSharedPreferences("recording-storage", Context.MODE_PRIVATE)

/**
 * Returns true only after the whole file has been copied; false covers a missing folder, a failed
 * document creation and a failed copy.
 */
internal fun saveRecordingToDirectory(context: Context, source: File, name: String, mime: String): Boolean {
    val directorySource = preferences(context).getString(directoryKey, null) ?: return false
    val directory = Uri.parse(directorySource) ?: return false
    val resolver = context.contentResolver
    // Using the tree's own document id gives the folder's root document; an exception or a null
    // result from createDocument both end in false.
    val target = runCatching {
        val tree = DocumentsContract.buildDocumentUriUsingTree(directory, DocumentsContract.getTreeDocumentId(directory))
        DocumentsContract.createDocument(resolver, tree, mime, name)
    }.getOrNull() ?: return false

    try {
        // checkNotNull turns a null stream into an exception, so it goes through the same cleanup
        // as a failed copy.
        checkNotNull(resolver.openOutputStream(target, "w")).use { output ->
            source.inputStream().use { input -> input.copyTo(output) }
        }
        return true
    } catch (_: Exception) {
        // Remove the partially written document.
        runCatching { DocumentsContract.deleteDocument(resolver, target) }
    }
    // Reached only after a failed write, once the partial document has been handled.
    return false
}

@Composable
fun RecordingDestinationSetting(model: InoriModel) {
    val context = LocalContext.current
    val preferences = preferences(context)
    // Read once when first composed; every later write below also updates this state, so the clear
    // button appears or disappears without rereading preferences.
    var directory by remember { mutableStateOf(preferences.getString(directoryKey, null)) }
    val surface = rememberMessageCollectionSurface(model, "recording-destination")
    // While this is non-null, both buttons are disabled, which blocks a second picker launch or a
    // clear during a pick.
    var pending by remember { mutableStateOf<MessageCollectionSurface?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { selected ->
        val origin = pending
        // Cleared before the checks, so a cancelled pick or a surface whose current() is false
        // still re-enables the buttons.
        pending = null
        if (selected == null || origin == null || !origin.current()) return@rememberLauncherForActivityResult
        try {
            val resolver = context.contentResolver
            val previous = preferences.getString(directoryKey, null)
            // Access is taken before the URI is stored, so if this throws nothing is saved.
            resolver.takePersistableUriPermission(
                selected,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            preferences.edit().putString(directoryKey, selected.toString()).apply()
            directory = selected.toString()
            // The old grant is released only when the folder changed; picking the same folder
            // again keeps the grant just taken.
            if (previous != null && previous != selected.toString()) {
                runCatching {
                    resolver.releasePersistableUriPermission(
                        Uri.parse(previous),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                }
            }
            model.setError(model.t("已更新录制保存位置。", "Recording folder updated."))
        } catch (_: Exception) {
            model.setError(model.t("无法使用此保存位置。", "Could not use this folder."))
        }
    }
    Column {
        TextButton(
            enabled = pending == null,
            onClick = {
                if (!surface.current() || pending != null) return@TextButton
                pending = surface
                try {
                    picker.launch(null)
                } catch (_: RuntimeException) {
                    // A failed launch resets pending so the buttons are usable again.
                    pending = null
                    if (surface.current()) model.setError(model.t("无法打开保存位置。", "Could not open the save location."))
                }
            }
        ) { Text(model.t("选择录制保存位置", "Choose recording folder")) }
        // Captured locally so the click releases the URI that was shown.
        val selected = directory
        if (selected != null) {
            TextButton(
                enabled = pending == null,
                onClick = {
                    if (!surface.current() || pending != null) return@TextButton
                    preferences.edit().remove(directoryKey).apply()
                    directory = null
                    runCatching {
                        context.contentResolver.releasePersistableUriPermission(
                            Uri.parse(selected), Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                }
            ) { Text(model.t("每次询问保存位置", "Ask where to save each time")) }
        }
    }
}
