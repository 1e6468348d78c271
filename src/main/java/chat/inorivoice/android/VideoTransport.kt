/*
 * Compose UI for inline and full-size video built around one shared VideoPlayback holder.
 * rememberVideoPlayback creates a holder per surface and lifecycle, pauses it on ON_PAUSE and on
 * disposal, and samples it every 250 ms while its current player and epoch still match.
 * NativeVideo hosts a VideoView that attaches to the holder only when canAttach allows, and hands
 * the view back through release when Compose drops it. Both transport composables read player,
 * epoch, ready, failed, playing, position and duration from the holder, and pass back the player
 * and epoch captured at composition with every toggle, seek or retry.
 */
package chat.inorivoice.android

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

@Composable
fun rememberVideoPlayback(
    surface: MessageCollectionSurface,
    scopeActive: () -> Boolean = surface::current
): VideoPlayback {
    val owner = LocalLifecycleOwner.current.lifecycle
    // The holder's lambda reads activeState.value on every call, so a new scopeActive passed on
    // recomposition takes effect without rebuilding the holder.
    val activeState = rememberUpdatedState(scopeActive)
    // A change of surface or lifecycle owner builds a fresh holder, and the DisposableEffect below
    // disposes for the old one and pauses it.
    val playback = remember(surface, owner) { VideoPlayback({ activeState.value() }, owner) }
    DisposableEffect(playback, owner) {
        // Pausing on ON_PAUSE stops playback when the screen goes to the background, even though
        // the composable stays in composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                playback.pause()
            }
        }
        owner.addObserver(observer)
        // Removing the observer before pausing means the old holder gets no further lifecycle
        // events once this effect is gone.
        onDispose {
            owner.removeObserver(observer)
            playback.pause()
        }
    }
    // Player and epoch are effect keys, so a new player or epoch cancels the running loop and
    // starts one for the new pair.
    val active = playback.player
    val epoch = playback.epoch
    // Samples progress for as long as this view still owns the playback.
    LaunchedEffect(playback, active, epoch) {
        // The loop exits when there is no player or the holder no longer owns this pair; otherwise
        // it samples at roughly 0, 250, 500 ms and so on.
        while (active != null && playback.owns(active, epoch)) {
            playback.sample(active, epoch)
            delay(250L)
        }
    }
    return playback
}

@Composable
fun NativeVideo(
    m: InoriModel,
    url: String,
    playback: VideoPlayback,
    modifier: Modifier,
    attempt: Int = 0
) {
    // Changing url, the caller's attempt or playback.attempt discards the old VideoView through
    // onRelease and builds a new one from the factory.
    key(url, attempt, playback.attempt) {
        AndroidView(
            factory = { context ->
                VideoView(context).also { view ->
                    if (playback.canAttach()) {
                        playback.attach(view)
                        // Request headers are built from the url and the rpc token, so the video
                        // loads with the same credentials as other media requests.
                        view.setVideoURI(Uri.parse(url), mediaHeaders(url, m.rpc.token))
                    }
                }
            },
            modifier = modifier.background(Color.Black),
            onRelease = { playback.release(it) }
        )
    }
}

/** The request headers for a media address: the session's bearer token for the app's own server only. */
fun mediaHeaders(url: String, token: String): Map<String, String> =
    if (url.startsWith("$ORIGIN/") && token.isNotBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()

/**
 * Negative input clamps to zero and milliseconds are truncated: 3725000 gives 3725 s and
 * "1:02:05", 65999 gives 65 s and "1:05".
 */
fun videoTime(milliseconds: Int): String {
    val seconds = milliseconds.coerceAtLeast(0) / 1000
    return if (seconds >= 3600) {
        "${seconds / 3600}:${(seconds / 60 % 60).toString().padStart(2, '0')}:${(seconds % 60).toString().padStart(2, '0')}"
    } else {
        "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    }
}

@Composable
fun VideoTransport(
    m: InoriModel,
    playback: VideoPlayback,
    modifier: Modifier = Modifier,
    loadingTag: String = "video-loading",
    retrying: Boolean = false,
    onRetry: (() -> Unit)? = null
) {
    // These values are captured once per composition so click handlers report the player and epoch
    // the user actually saw.
    val active = playback.player
    val epoch = playback.epoch
    Surface(
        modifier = modifier.fillMaxWidth().testTag("video-transport"),
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Without a caller-supplied onRetry the message points to downloading instead, though
            // the button still falls back to playback.retry.
            if (playback.failed) {
                Text(
                    if (onRetry == null)
                        m.t("无法播放此格式，请下载后打开。", "Cannot play this format. Download to open it.")
                    else
                        m.t("视频播放失败。", "Could not play the video."),
                    color = MaterialTheme.colorScheme.error
                )
                // A retry only runs if the holder still owns the captured pair, and the button is
                // disabled while a retry is in progress.
                TextButton(
                    onClick = { if (playback.owns(active, epoch)) (onRetry ?: playback::retry)() },
                    enabled = !retrying
                ) {
                    Text(
                        if (retrying)
                            m.t("正在重试…", "Retrying…")
                        else
                            m.t("重试", "Retry")
                    )
                }
            } else {
                // The busy bar sits above the controls instead of replacing them; the toggle stays
                // visible but disabled until ready.
                if (!playback.ready) {
                    BusyBar(modifier = Modifier.fillMaxWidth().testTag(loadingTag))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { playback.toggle(active, epoch) },
                        enabled = playback.ready
                    ) {
                        Icon(
                            if (playback.playing) InoriIcons.pause else InoriIcons.play,
                            contentDescription = m.t(
                                if (playback.playing) "暂停视频" else if (playback.ended) "重播视频" else "播放视频",
                                if (playback.playing) "Pause video" else if (playback.ended) "Replay video" else "Play video"
                            )
                        )
                    }
                    // A duration of zero or less means it is not known yet, so "--:--" is shown
                    // instead of "0:00".
                    Text(
                        "${videoTime(playback.position)} / ${if (playback.duration > 0) videoTime(playback.duration) else "--:--"}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                // Position 30000 ms with duration 120000 ms gives 0.25; an unknown duration gives
                // 0 instead of dividing by zero.
                val fraction = if (playback.duration > 0) playback.position.toFloat() / playback.duration else 0f
                // Seeking needs readiness, a known duration, a player, and a player that can seek
                // in at least one direction.
                Slider(
                    value = fraction,
                    onValueChange = { playback.seek(active, epoch, it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .semantics {
                            contentDescription = m.t("视频进度", "Video position")
                        },
                    enabled = playback.ready && playback.duration > 0 &&
                        active != null &&
                        (active.canSeekBackward() || active.canSeekForward())
                )
            }
        }
    }
}

@Composable
fun InlineVideoTransport(
    m: InoriModel,
    playback: VideoPlayback,
    expand: () -> Unit,
    interact: () -> Unit,
    modifier: Modifier = Modifier,
    retrying: Boolean = false,
    onRetry: () -> Unit = playback::retry
) {
    val active = playback.player
    val epoch = playback.epoch
    Surface(
        modifier = modifier.fillMaxWidth().testTag("video-transport"),
        color = Color.Black.copy(alpha = 0.78f),
        contentColor = Color.White
    ) {
        BoxWithConstraints {
            // Narrow layouts stack the controls vertically.
            if (maxWidth < 144.dp) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // In the stacked layout the middle element spans the full width at 48 dp
                    // height, between the toggle above and the expand button below.
                    inlineVideoControls(
                        retrying,
                        playback,
                        interact,
                        active,
                        epoch,
                        onRetry,
                        m,
                        expand,
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In the row, weight(1f) gives the middle element all the space left between
                    // the two fixed 48 dp buttons.
                    inlineVideoControls(
                        retrying,
                        playback,
                        interact,
                        active,
                        epoch,
                        onRetry,
                        m,
                        expand,
                        Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Emits three children straight into the caller's Row or Column (toggle, status or slider,
 * expand), and the given modifier is applied only to the middle one.
 */
@Composable
private fun inlineVideoControls(
    retrying: Boolean,
    playback: VideoPlayback,
    onInteract: () -> Unit,
    active: VideoView?,
    epoch: Int,
    onRetry: () -> Unit,
    model: InoriModel,
    onExpand: () -> Unit,
    modifier: Modifier
) {
    // onInteract runs before either action, so the caller sees every tap even when a stale retry
    // is ignored.
    IconButton(
        onClick = {
            onInteract()
            if (playback.failed) {
                if (playback.owns(active, epoch)) {
                    onRetry()
                }
            } else {
                playback.toggle(active, epoch)
            }
        },
        modifier = Modifier
            .size(48.dp)
            .testTag("inline-video-toggle"),
        enabled = !retrying && (playback.ready || playback.failed)
    ) {
        Icon(
            if (playback.playing) InoriIcons.pause else InoriIcons.play,
            contentDescription = when {
                playback.failed -> model.t("重试", "Retry")
                playback.playing -> model.t("暂停视频", "Pause video")
                playback.ended -> model.t("重播视频", "Replay video")
                else -> model.t("播放视频", "Play video")
            }
        )
    }
    when {
        // Order matters: an ongoing retry shows the busy bar even while failed is still set, and a
        // failure wins over not-ready.
        retrying -> {
            BusyBar(modifier = modifier.testTag("video-loading"))
        }
        playback.failed -> Text(
            model.t("播放失败", "Playback failed"),
            modifier = modifier,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        !playback.ready -> {
            BusyBar(modifier = modifier.testTag("video-loading"))
        }
        else -> Slider(
            value = if (playback.duration > 0) playback.position.toFloat() / playback.duration else 0f,
            onValueChange = {
                onInteract()
                playback.seek(active, epoch, it)
            },
            modifier = modifier
                .height(48.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = model.t("视频进度", "Video position")
                    // Reads, for example, "0:30 / 2:00"; with an unknown duration this reads
                    // "0:00", unlike the "--:--" shown by VideoTransport.
                    stateDescription =
                        "${videoTime(playback.position)} / ${videoTime(playback.duration)}"
                },
            enabled = playback.duration > 0 && active != null &&
                (active.canSeekBackward() || active.canSeekForward())
        )
    }
    // Expand has no enabled condition, so fullscreen stays reachable while loading, retrying or
    // failed.
    IconButton(
        onClick = {
            onInteract()
            onExpand()
        },
        modifier = Modifier
            .size(48.dp)
            .testTag("inline-video-expand")
    ) {
        Icon(
            InoriIcons.fullscreen,
            contentDescription = model.t("全屏", "Fullscreen")
        )
    }
}
