/*
 * Draws one member tile in a voice-call grid. Tapping the tile or its share button calls
 * model.watchMember(id). The tile shows this device's camera preview on the own tile, or an avatar
 * otherwise. Below that come the name, a muted icon and a screen-share status. A separate button
 * opens another member's advanced screen stream. Everything is read from model.voice and the
 * member's JSON state on each recomposition.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * From state, only the "sharingScreen" flag is read; mute status and the activity text arrive as
 * separate arguments.
 */
@Composable
internal fun WatchMemberItem(id: Int, activity: String, model: InoriModel, state: JSONObject, micMuted: Boolean) {
    // The whole tile is the click target, and screen readers announce activity as its state. The
    // 112dp minimum height keeps tiles even when optional rows are missing.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 112.dp)
            .testTag("voice-member-$id")
            .semantics { stateDescription = activity }
            .clickable(role = Role.Button) { model.watchMember(id) }
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the own member shows the local camera preview instead of the avatar
        val localCameraVideo = if (id == model.ownId) model.voice.localCameraVideo else null
        // The preview appears only when the own tile has a live camera track; any other case falls
        // back to the avatar.
        if (localCameraVideo != null) {
            VideoSurface(model, localCameraVideo, Modifier.fillMaxWidth().height(64.dp), model.voice.cameraMirrored)
        } else {
            Avatar(model, model.user(id), 56)
        }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name the leftover width, so a long name is cut with an ellipsis
            // and the muted icon stays visible.
            Text(model.name(id), Modifier.weight(1f), overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelLarge)
            if (micMuted) Icon(InoriIcons.micOff, model.t("已静音", "Muted"), Modifier.size(16.dp))
        }
        // optBoolean gives false when the key is missing, so members without the flag get no share
        // button.
        if (state.optBoolean("sharingScreen")) {
            TextButton({ model.watchMember(id) }, contentPadding = PaddingValues(horizontal = 4.dp)) {
                // The own id is checked first, so the sharer always sees "You are sharing" even if
                // watchedMemberId equals their own id.
                val text = when {
                    id == model.ownId -> model.t("你正在共享", "You are sharing")
                    model.voice.watchedMemberId == id -> model.t("停止查看", "Stop")
                    else -> model.t("查看共享", "Watch")
                }
                Icon(InoriIcons.monitor, null, Modifier.size(15.dp))
                Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
            }
        } else if (model.voice.viewersAvailable && id in model.voice.screenViewers) {
            // This label appears only for a member who is not sharing, and only when the viewer
            // list is known.
            Text(model.t("正在观看", "Watching"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // Advanced screen published by another member
        val advancedStream = model.voice.advancedScreens.find { it.publisherId == id && id != model.ownId }
        // find takes the first stream from this publisher. The ownId check keeps this button off
        // the own tile.
        if (advancedStream != null) {
            // When nothing is being watched, the safe call yields null, which never equals a
            // stream id, so watching is false.
            val watching = model.voice.watchedAdvancedScreen?.id == advancedStream.id
            // The button is disabled while its stream is already watched, so it cannot be
            // requested twice.
            TextButton(
                { model.watchAdvancedScreen(advancedStream.id) },
                enabled = !watching,
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                val text = if (watching) model.t("正在查看高级", "Watching advanced") else model.t("查看高级", "Watch advanced")
                Icon(InoriIcons.monitor, null, Modifier.size(15.dp))
                Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
