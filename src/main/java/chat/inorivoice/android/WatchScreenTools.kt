/*
 * Shows received screen-share video with a live resolution and frame-rate badge, pinch zoom and
 * pan, and a row of chips for switching sources in fullscreen. Frames from a VideoTrack go through
 * a VideoSink into a WatchFrameCounter, which is sampled once a second for the badge. Zoom
 * gestures update remembered scale and offset state. That offset is clamped against the fitted
 * video size before being passed to the render lambda. Source lists come from the voice map JSON
 * and the model's advanced screens.
 */
package chat.inorivoice.android

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun WatchReceiveBadge(m: InoriModel, track: VideoTrack) {
    // Both the counter and its sample are keyed on the track, so switching tracks starts a fresh
    // count with a new start time and the badge returns to its waiting label.
    val frameCounter = remember(track) { WatchFrameCounter(SystemClock.elapsedRealtime()) }
    val info = remember(track) { mutableStateOf<WatchFrameSample?>(null) }
    DisposableEffect(track) {
        // Rotated dimensions are used so that a frame carrying a rotation reports the width and
        // height as they are displayed.
        val sink = VideoSink { frame -> frameCounter.frame(frame.rotatedWidth, frame.rotatedHeight) }
        m.voice.attachVideo(track, sink)
        // The same sink instance is detached when the effect ends or the track changes, so the old
        // sink stops feeding a counter that is no longer shown.
        onDispose { m.voice.detachVideo(sink) }
    }
    // The loop runs until the effect leaves composition and restarts when the counter changes.
    // Each pass publishes one sample roughly every second.
    LaunchedEffect(frameCounter) {
        while (true) {
            delay(1_000)
            info.value = frameCounter.sample(SystemClock.elapsedRealtime())
        }
    }
    val role = if (m.voice.watchedAdvancedScreen != null) {
        m.t("高级共享", "Advanced share")
    } else {
        m.t("共享", "Sharing")
    }
    val value = info.value
    // The value is null until the first sample arrives about a second after attaching, so the
    // waiting label shows first.
    val label = if (value == null) {
        m.t("等待画面", "Waiting for video")
    } else {
        "${value.width}×${value.height} · ${value.fps} FPS"
    }
    Text(
        "$role · $label",
        Modifier
            .testTag("watch-receive-badge")
            .background(Color.Black.copy(alpha = 0.76f), RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun WatchVideo(
    m: InoriModel,
    track: VideoTrack,
    aspectRatio: Float,
    active: Boolean,
    onAspectChanged: (Float) -> Unit,
) {
    // Keying on track and active discards the remembered scale and offset inside
    // ZoomableWatchVideo, so a new track or a change of the active flag starts unzoomed.
    key(track, active) {
        ZoomableWatchVideo(aspectRatio, active, m.t("还原", "Reset zoom")) { modifier, scale, offset ->
            VideoSurface(m, track, modifier, zoom = scale, pan = offset, onAspectChanged = onAspectChanged)
        }
    }
}

@Composable
fun ZoomableWatchVideo(
    aspect: Float,
    enabled: Boolean,
    resetLabel: String,
    render: @Composable (Modifier, Float, IntOffset) -> Unit,
) {
    // Scale is kept between 1 and 5 by the gesture handler, and 1 means unzoomed.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        val density = LocalDensity.current
        val containerWidth = with(density) { maxWidth.toPx() }
        val containerHeight = with(density) { maxHeight.toPx() }
        // This fits the video inside the container at its aspect ratio. With a 1000×500 px
        // container and aspect 16/9, the width is min(1000, 888.9) = 888.9 and the height is
        // min(500, 562.5) = 500.
        val displayWidth = min(containerWidth, containerHeight * aspect)
        val displayHeight = min(containerHeight, containerWidth / aspect)
        // The stored offset is re-clamped at the old scale first, because the container may have
        // resized since it was saved. It is then scaled by the zoom ratio, the pan is added, and
        // the result is clamped at the new scale.
        val transformState = rememberTransformableState { zoom, pan, _ ->
            val nextScale = (scale.floatValue * zoom).coerceIn(1f, 5f)
            val currentOffset = clampZoomOffset(
                displayWidth,
                containerWidth,
                displayHeight,
                containerHeight,
                offset.value,
                scale.floatValue,
            )
            // For example, zooming from 1 to 2 with pan (30, 0) on the 888.9-wide video allows x
            // up to (1777.8 − 1000) / 2 = 388.9, so x = 30 is kept.
            offset.value = clampZoomOffset(
                displayWidth,
                containerWidth,
                displayHeight,
                containerHeight,
                currentOffset * (nextScale / scale.floatValue) + pan,
                nextScale,
            )
            // Scale is written last because the offset calculation above reads the old scale.
            scale.floatValue = nextScale
        }
        // The offset is clamped again at draw time, so a stored value that was valid for an
        // earlier container size never shifts the video past its edges.
        val stageOffset = clampZoomOffset(
            displayWidth,
            containerWidth,
            displayHeight,
            containerHeight,
            offset.value,
            scale.floatValue,
        )
        val videoModifier = Modifier
            .fillMaxSize()
            .transformable(
                state = transformState,
                canPan = { scale.floatValue > 1f },
                enabled = enabled,
            )
        render(videoModifier, scale.floatValue, IntOffset(stageOffset.x.roundToInt(), stageOffset.y.roundToInt()))
        // The reset button appears only while zoomed. It restores both scale and offset together.
        if (scale.floatValue > 1f) {
            TextButton(
                onClick = {
                    scale.floatValue = 1f
                    offset.value = Offset.Zero
                },
                Modifier.align(Alignment.CenterEnd).padding(end = 4.dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = Color.Black.copy(alpha = 0.74f),
                    contentColor = Color.White,
                ),
            ) { Text(resetLabel) }
        }
    }
}

// Limits the pan so the zoomed video never leaves a gap inside the container.
private fun clampZoomOffset(
    displayWidth: Float,
    containerWidth: Float,
    displayHeight: Float,
    containerHeight: Float,
    offset: Offset,
    scale: Float,
): Offset {
    // When the scaled video is narrower than the container, the limit becomes 0 and the video
    // stays centred. For example, 888.9 − 1000 is negative, so maxX is 0.
    val maxX = ((displayWidth * scale - containerWidth) / 2f).coerceAtLeast(0f)
    val maxY = ((displayHeight * scale - containerHeight) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

@Composable
internal fun FullscreenShareSources(m: InoriModel) {
    // The voice map is keyed by the channel id as a string, and each users object is keyed by user
    // id strings. Keys that are not integers are dropped below.
    val voiceUsers = m.voiceMap.optJSONObject(m.voiceChannel.toString())?.optJSONObject("users")
    // This gives the other users in the channel who flag sharingScreen, in ascending id order.
    val memberScreenUsers = voiceUsers?.keys()?.asSequence().orEmpty()
        .filter { id -> voiceUsers?.optJSONObject(id)?.optBoolean("sharingScreen") == true }
        .mapNotNull(String::toIntOrNull)
        .filter { it != m.ownId }
        .sorted()
        .toList()
    // Advanced screens are limited to the current channel and exclude the local user's own
    // publications.
    val advancedScreens = m.voice.advancedScreens
        .filter { it.channelId == m.voiceChannel && it.publisherId != m.ownId }
    val memberUsers = voiceUsers?.keys()?.asSequence().orEmpty()
        .mapNotNull(String::toIntOrNull)
        .sorted()
        .toList()
    // Nothing to switch between with a single source.
    if (memberScreenUsers.size + advancedScreens.size + memberUsers.size <= 1) return

    // Item keys carry a prefix, so one user id can appear as both a screen item and a member item
    // without a key collision.
    LazyRow(
        Modifier.fillMaxWidth().testTag("fullscreen-share-sources"),
        contentPadding = PaddingValues(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (id in memberScreenUsers) {
            item(key = "screen-$id") { FullscreenShareScreen(m, id) }
        }
        for (screen in advancedScreens) {
            item(key = "advanced-${screen.id}") { FullscreenAdvancedShare(m, screen) }
        }
        for (id in memberUsers) {
            item(key = "member-$id") { FullscreenShareMember(m, id) }
        }
    }
}

@Composable
private fun WatchSourceChip(
    model: InoriModel,
    publisherId: Int,
    advanced: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = { if (!selected) onClick() },
        label = {
            val role = if (advanced) model.t("高级共享", "Advanced") else model.t("共享", "Screen")
            Text(
                "${model.name(publisherId)} · $role",
                Modifier.widthIn(max = 180.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        enabled = !model.voice.watchLoading,
        leadingIcon = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
    )
}

// A member's standard share; picking it watches that member.
@Composable
private fun FullscreenShareScreen(m: InoriModel, id: Int) =
    WatchSourceChip(m, id, advanced = false, selected = m.voice.watchedMemberId == id) { m.watchMember(id) }

// An advanced share; picking it watches that session.
@Composable
private fun FullscreenAdvancedShare(m: InoriModel, screen: AdvancedScreen) =
    WatchSourceChip(m, screen.publisherId, advanced = true, selected = m.voice.watchedAdvancedScreen?.id == screen.id) { m.watchAdvancedScreen(screen.id) }

// A member of the call; picking it opens the member's profile.
@Composable
private fun FullscreenShareMember(m: InoriModel, id: Int) {
    AssistChip(
        onClick = { m.setSelectedUser(m.user(id)) },
        label = { Text(m.name(id), Modifier.widthIn(max = 180.dp), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Avatar(m, m.user(id), 18, showStatus = false) },
    )
}
