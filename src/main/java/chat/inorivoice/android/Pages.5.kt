/*
 * Renders the voice channel page from the shared InoriModel. When a received video exists, it
 * shows a screen-watch layout; otherwise it shows a status line, a grid of users and the call
 * controls. The watch branch keeps one aspect ratio per video. WatchVideo updates it, and picture
 * in picture and the fullscreen controls reuse it. Touch input goes to the remote-control viewer
 * when that viewer permits mouse or keyboard. Each label is passed to m.t as a Chinese and English
 * pair.
 */
package chat.inorivoice.android

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Width-to-height ratio used until WatchVideo reports the stream's real ratio; 16/9 is about
 * 1.778.
 */
const val DefaultVideoAspectRatio = 16f / 9f

// The voice page: while a screen share is received it shows the watch layout, otherwise the
// connection status, the grid of voice users and the call controls.
@Composable
fun VoicePage(
    m: InoriModel,
    fullscreenReceive: Boolean = false,
    snackbarHostState: SnackbarHostState? = null,
    onFullscreenReceiveChange: (Boolean) -> Unit = {},
) {
    Column(Modifier.fillMaxSize()) {
        snackbarHostState?.let { state -> SnackbarHost(state, Modifier.fillMaxWidth()) }
        // The status line appears only when no video is received and fullscreen receive is off.
        if (m.voice.video == null && !fullscreenReceive) {
            val voiceState = m.displayedVoiceState
            // A blank state adds no separator, so state "Connected" with node "tokyo" reads
            // "Connected · Tokyo", while a blank state reads just "Tokyo".
            val prefix = if (voiceState.isBlank()) "" else "$voiceState \u00b7 "
            // Any other node value, including null, falls back to the automatic-selection label.
            val node = when (m.voice.node) {
                "silicon-valley" -> m.t("美西节点", "US West")
                "tokyo" -> m.t("东京节点", "Tokyo")
                "shanghai" -> m.t("上海节点", "Shanghai")
                else -> m.t("自动选择节点", "Automatic node selection")
            }
            Text(
                prefix + node,
                modifier = Modifier.padding(horizontal = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        val video = m.voice.video
        if (video != null) {
            // Keyed on video, so switching to a new video resets the ratio to the default instead
            // of keeping the old stream's ratio.
            val aspectState = remember(video) { mutableFloatStateOf(DefaultVideoAspectRatio) }
            var aspectRatio by aspectState
            val remoteViewer = rememberRemoteControlViewer(m, m.voice.controlSource)
            val localActivity = LocalActivity.current as? MainActivity
            ScreenWatchLayout(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                fullscreen = fullscreenReceive,
                onFullscreen = onFullscreenReceiveChange,
                title = "${m.name(m.screenOwner)}${m.t(" 的屏幕", "’s screen")}",
                expandLabel = m.t("全屏观看", "Full screen"),
                collapseLabel = m.t("返回频道视图", "Return to channel"),
                toggleControlsLabel = m.t("显示或隐藏控制", "Show or hide controls"),
                aspect = aspectRatio,
                controlling = remoteViewer?.state == RemoteControlSession.State.ACTIVE,
                pictureInPicture = localActivity?.takeIf { it.canOpenScreenPictureInPicture(remoteViewer) }?.let { pipActivity ->
                    {
                        // This lambda is built only when the current activity is a MainActivity
                        // that allows picture in picture for this viewer; otherwise
                        // pictureInPicture is null.
                        voicePageOpenPictureInPicture(m, video, pipActivity, remoteViewer!!, aspectState)
                    }
                },
                pictureInPictureLabel = m.t("画中画", "Picture in picture"),
                keepControlsVisible = m.voice.callRecordingActive || m.voice.shareRecordingActive,
                video = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // The callback stores the ratio WatchVideo reports, which recomposes the
                        // layout and later picture-in-picture calls with it.
                        WatchVideo(m, video, aspectRatio, remoteViewer?.state != RemoteControlSession.State.ACTIVE) {
                            aspectRatio = it
                        }
                        // The touch overlay is stacked over the video only when a viewer exists,
                        // it allows mouse or keyboard, and its input is non-null.
                        if (remoteViewer != null && (remoteViewer.mouseAllowed || remoteViewer.keyboardAllowed)) {
                            remoteViewer.input?.let { input ->
                                RemoteControlTouch(input, m.t("触控远程电脑", "Control remote computer by touch"), remoteViewer.touchMode, remoteViewer.keyboardAllowed, remoteViewer::stop)
                            }
                        }
                    }
                },
                members = { WatchMembers(m) },
                badge = { WatchReceiveBadge(m, video) },
                fullscreenSources = { FullscreenShareSources(m) },
                controls = {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        remoteViewer?.let { RemoteControlPanel(it, m.english) }
                        // The fullscreen controls always pass fullscreenReceive as true and share
                        // the current aspect ratio with the controls body.
                        VoicePageControls(m, fullscreenReceive = true) {
                            LocalScreenRecordingButton(m, video, aspectRatio)
                        }
                    }
                },
            )
        } else {
            // While watch loading is set, a spinner fills the weighted space where the grid would
            // be.
            if (m.voice.watchLoading) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { BusySpinner() }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // voiceMap is keyed by the channel id as a string; a missing channel or users
                    // object leaves users null.
                    val users = m.voiceMap.optJSONObject(m.voiceChannel.toString())?.optJSONObject("users")
                    // Non-numeric keys are dropped, and a positive ownId that is absent is
                    // appended so the local user always has a tile. For example, keys "3" and "x"
                    // with ownId 7 give [3, 7]. The contains check keeps the grid keys unique.
                    val ids = (users?.keys()?.asSequence()?.mapNotNull { it.toIntOrNull() }?.toList() ?: emptyList())
                        .let { if (m.ownId > 0 && !it.contains(m.ownId)) it + m.ownId else it }
                    items(ids.size, key = { ids[it] }) { index ->
                        WatchMemberItem(ids, index, users, m)
                    }
                }
            }
            // In this branch the controls sit below the grid or the spinner.
            VoicePageControls(m, fullscreenReceive = false)
        }
    }
}
