/*
 * Lays out the current voice channel's members as an adaptive grid, reading member ids from that
 * channel's JSON entry in the model's voice map. The grid starts with one full-width header item,
 * then one keyed cell per member. A separate helper opens picture-in-picture for a video track
 * only if it is still the model's active voice video.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.webrtc.VideoTrack

fun voicePageFloatValue(state: MutableFloatState): Float {
    return state.floatValue
}

internal fun voicePageOpenPictureInPicture(
    model: InoriModel,
    track: VideoTrack,
    activity: MainActivity,
    viewer: RemoteControlViewer,
    state: MutableFloatState
) {
    // Only open picture-in-picture while this track is still the active voice video.
    if (model.voice.video == track) {
        activity.openScreenPictureInPicture(voicePageFloatValue(state), viewer)
    }
}

@Composable
fun WatchMembers(m: InoriModel) {
    val dto = m.voiceMap.optJSONObject(m.voiceChannel.toString())
    val users = dto?.optJSONObject("users")
    // Keys that don't parse as integers are dropped, and a missing channel entry or users object
    // falls back to only the own id; for example, keys "12", "x" and "3" give [3, 12].
    val ids = users?.keys()?.asSequence()?.mapNotNull { it.toIntOrNull() }?.toList()?.sorted() ?: listOf(m.ownId)
    LazyVerticalGrid(
        // Cell width grows with the font scale, but never shrinks below 144dp.
        columns = GridCells.Adaptive(144.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) { WatchMembersHeader(m, ids) }
        // Keying cells by member id keeps each cell's state with its member when members join or
        // leave.
        items(ids.size, key = { ids[it] }) { index -> WatchMemberItem(ids, index, users, m) }
    }
}

/** The heading above the members grid while a screen is watched: how many are in the call. */
@Composable
private fun WatchMembersHeader(m: InoriModel, ids: List<Int>) {
    Text(m.t("成员 · ", "Members · ") + ids.size, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}
