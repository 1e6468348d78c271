/*
 * Shows a bottom dialog that previews a voice room before joining. It turns the member JSON's keys
 * into numeric IDs and picks a scrim colour from the theme. It then hands these, with the
 * callbacks, to VoiceJoinPreviewBox. The member-sheet flag is remembered here, so it survives
 * recomposition while the dialog is open.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import org.json.JSONObject

/** Pre-join sheet for a voice room: member list, join-muted toggle and join button. */
@Composable
fun VoiceJoinPreview(
    m: InoriModel,
    roomName: String,
    members: JSONObject?,
    startMuted: Boolean,
    ready: Boolean,
    sameRoom: Boolean,
    error: String,
    allowed: Boolean,
    onToggleMute: () -> Unit,
    onMember: (Int) -> Unit,
    onDismiss: () -> Unit,
    onJoin: () -> Unit,
) {
    // Keys that don't parse as Int are dropped, and a null object gives an empty list; for
    // example, keys "3" and "x" give [3].
    val memberIds = members?.keys()?.asSequence()?.mapNotNull { it.toIntOrNull() }?.toList().orEmpty()
    val memberSheet = remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // Dark schemes put the sheet over the background colour; light ones keep the dialog's default.
    val scrim = if (colors.onSurface.luminance() > colors.surface.luminance()) colors.background else Color.Unspecified
    BottomSurfaceDialog(onDismiss, true, color = scrim) {
    BoxWithConstraints {
        VoiceJoinPreviewBox(onDismiss, m, memberSheet, roomName, memberIds, members ?: JSONObject(), onMember, error, ready, sameRoom, startMuted, onToggleMute, allowed, onJoin)
    }
    }
}
