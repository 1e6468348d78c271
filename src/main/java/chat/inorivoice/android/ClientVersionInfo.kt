/*
 * Shows a fixed app version label and the device's Android release, with a button that copies both
 * as plain text to the system clipboard. Two flags record whether the last copy succeeded or
 * threw, and either one reveals a status line whose wording and colour follow the failure flag.
 * Clicks do nothing while isCurrent.current() returns false.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ClientVersionInfo(m: InoriModel) {
    val context = LocalContext.current
    val isCurrent = rememberMessageCollectionSurface(m, "client-version")
    // Keyed on isCurrent, so both flags start over at false whenever that handle changes.
    val copied = remember(isCurrent) { mutableStateOf(false) }
    val copyFailed = remember(isCurrent) { mutableStateOf(false) }
    val androidVersion = "Android ${Build.VERSION.RELEASE}"
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("Inori 3.0.6.5 (41)", style = MaterialTheme.typography.titleMedium)
        Text(androidVersion, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton({
            if (!isCurrent.current()) return@OutlinedButton
            // Clearing both flags first means a success after an earlier failure shows only the
            // success text.
            copied.value = false
            copyFailed.value = false
            try {
                // A missing or differently typed service becomes an exception, so it reaches the
                // same failure flag as a throwing setPrimaryClip.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    ?: throw IllegalStateException("Clipboard unavailable")
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        "Inori version",
                        "Inori 3.0.6.5 (41)\n$androidVersion"
                    )
                )
                copied.value = true
            } catch (_: Exception) {
                copyFailed.value = true
            }
        }) { Text(m.t("复制版本信息", "Copy version information")) }
        if (copied.value || copyFailed.value) {
            // The polite live region lets screen readers announce the result without interrupting
            // speech.
            Text(
                m.t(
                    if (copyFailed.value) "复制失败，请重试。" else "版本信息已复制",
                    if (copyFailed.value) "Could not copy. Please retry." else "Version information copied"
                ),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = if (copyFailed.value) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
    }
}
