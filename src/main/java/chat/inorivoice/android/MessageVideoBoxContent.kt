/*
 * Lays out a message's video attachment in a size-aware box: the player takes whatever height is
 * left, a scrollable strip below it holds the transport controls and the file name, and an actions
 * row sits last. All player, poster, fullscreen and control state arrives as state holders and
 * goes straight to MessageVideoBoxInner, so this class owns none of it. Retry and expand callbacks
 * are built with remember, so the same instances survive recomposition until their inputs change.
 */
package chat.inorivoice.android

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Keeps every state holder the video tile shares with its player, transport and actions. It
 * implements the composable function type with a BoxWithConstraintsScope receiver, so an instance
 * can stand where such content is expected.
 */
internal class MessageVideoBoxContent(
    private val model: InoriModel,
    private val address: String,
    private val current: () -> Boolean,
    private val playback: VideoPlayback,
    private val attachmentOrigin: Triple<Int, Int, Int>?,
    private val attachmentSize: Long?,
    private val sourceAttempt: Int,
    private val retrying: MutableState<Boolean>,
    private val latestSource: State<Any?>,
    private val suppliedSource: Any?,
    private val latestCurrent: State<() -> Boolean>,
    private val scope: CoroutineScope,
    private val renewedUrl: MutableState<String?>,
    private val started: MutableState<Boolean>,
    private val poster: MutableState<Bitmap?>,
    private val name: String,
    private val posterLoading: MutableState<Boolean>,
    private val posterFailed: MutableState<Boolean>,
    private val posterAttempt: MutableIntState,
    private val fullscreen: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
    private val controlsFocused: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {

        with(boxScope) {
            val maxH = maxHeight
            // Cap for the actions row: 42% of the height, at least 56dp but never beyond the box.
            // For example, 400dp gives 168dp, and 100dp gives 42dp, which is raised to 56dp.
            val headerH = (maxH * 0.42f).coerceAtLeast(56.dp).coerceAtMost(maxH)
            // Cap for the transport strip: 35% with the same 56dp floor, then limited to what the
            // actions cap leaves. With 100dp, 35dp rises to 56dp and is cut to 44dp. Below 56dp in
            // total the actions cap takes everything and this becomes 0dp.
            val contentMax = (maxH * 0.35f).coerceAtLeast(56.dp).coerceAtMost(maxH - headerH)
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                // Weighted, so it is measured after the strip and the actions row and gets the
                // height they leave. Its own constraints let the inner player fit that space.
                androidx.compose.foundation.layout.BoxWithConstraints(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    MessageVideoBoxInner(
                        playback = playback,
                        model = model,
                        address = address,
                        sourceAttempt = sourceAttempt,
                        current = current,
                        retrying = retrying,
                        latestSource = latestSource,
                        suppliedSource = suppliedSource,
                        latestCurrent = latestCurrent,
                        attachmentOrigin = attachmentOrigin,
                        scope = scope,
                        renewedUrl = renewedUrl,
                        started = started,
                        poster = poster,
                        name = name,
                        posterLoading = posterLoading,
                        posterFailed = posterFailed,
                        posterAttempt = posterAttempt,
                        fullscreen = fullscreen,
                        controls = controls,
                        interaction = interaction,
                        controlsFocused = controlsFocused,
                    )
                }
                // Grows only to contentMax and scrolls past it, so the actions row is not pushed
                // out of the box.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(max = contentMax)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Read here so this strip recomposes whenever the retry flag flips.
                    val retryingVideo = retrying.value
                    // The keys are the state holders themselves, not their values, so the lambda
                    // is rebuilt only when a holder or another input is replaced. Playback
                    // restarts go through RetryPlaybackAction.
                    val retryVideo = remember(
                        latestSource,
                        suppliedSource,
                        latestCurrent,
                        retrying,
                        attachmentOrigin,
                        address,
                        scope,
                        model,
                        renewedUrl,
                        playback,
                    ) {
                        { retry(attachmentOrigin, address, scope, suppliedSource, latestSource, latestCurrent, retrying, model, renewedUrl, RetryPlaybackAction(playback)) }
                    }
                    VideoTransport(model, playback, retrying = retryingVideo, onRetry = retryVideo)
                    Surface(color = MaterialTheme.colorScheme.surface) {
                        MessageVideoSurfaceContent(name)
                    }
                }
                // A stable expand callback, rebuilt only when current or playback changes.
                val expandVideo = remember(current, playback) {
                    { expand(current, playback, fullscreen, false) }
                }
                // Capped at headerH and given the attachment origin and size.
                MediaPreviewActions(
                    m = model,
                    url = address,
                    video = true,
                    close = expandVideo,
                    modifier = Modifier.heightIn(max = headerH),
                    attachment = attachmentOrigin,
                    attachmentSize = attachmentSize,
                )
            }
        }
    }
}

/**
 * The player area: before the first play the poster frame (fetched with the session's headers,
 * retried from its icon) under a play button; then the native video, sampled while it owns the
 * playback, with the inline controls while they are shown or the video is paused. Tapping the
 * video shows or hides the controls.
 */
@Composable
internal fun MessageVideoBoxInner(
    playback: VideoPlayback,
    model: InoriModel,
    address: String,
    sourceAttempt: Int,
    current: () -> Boolean,
    retrying: MutableState<Boolean>,
    latestSource: State<Any?>,
    suppliedSource: Any?,
    latestCurrent: State<() -> Boolean>,
    attachmentOrigin: Triple<Int, Int, Int>?,
    scope: CoroutineScope,
    renewedUrl: MutableState<String?>,
    started: MutableState<Boolean>,
    poster: MutableState<Bitmap?>,
    name: String,
    posterLoading: MutableState<Boolean>,
    posterFailed: MutableState<Boolean>,
    posterAttempt: MutableIntState,
    fullscreen: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    interaction: MutableIntState,
    controlsFocused: MutableState<Boolean>,
) {
    // The address to play: the supplied source, else the one fetched for this attempt.
    val target = suppliedSource?.toString() ?: renewedUrl.value.orEmpty()
    LaunchedEffect(target, posterAttempt.intValue) {
        if (target.isEmpty() || started.value || poster.value != null) return@LaunchedEffect
        posterLoading.value = true
        posterFailed.value = false
        val frame = withContext(Dispatchers.IO) {
            runCatching {
                val retriever = android.media.MediaMetadataRetriever()
                try {
                    retriever.setDataSource(target, mediaHeaders(target, model.rpc.token))
                    retriever.getFrameAtTime(0)
                } finally { retriever.release() }
            }.getOrNull()
        }
        if (!latestCurrent.value()) return@LaunchedEffect
        posterLoading.value = false
        if (frame != null) poster.value = frame else posterFailed.value = true
    }
    val view = playback.player
    val epoch = playback.epoch
    LaunchedEffect(playback, view, epoch) {
        while (view != null && playback.owns(view, epoch)) {
            playback.sample(view, epoch)
            delay(250L)
        }
    }
    androidx.compose.foundation.layout.Box(Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.Center) {
        if (started.value && target.isNotEmpty()) {
            NativeVideo(model, target, playback, Modifier.fillMaxSize().clickable {
                interaction.intValue += 1
                controls.value = !controls.value
            }, sourceAttempt)
            if (controls.value || controlsFocused.value || !playback.playing) InlineVideoTransport(
                model, playback,
                expand = { expand(current, playback, fullscreen, !fullscreen.value) },
                interact = { interaction.intValue += 1 },
                modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter),
                retrying = retrying.value,
                onRetry = { retry(attachmentOrigin, address, scope, suppliedSource, latestSource, latestCurrent, retrying, model, renewedUrl, RetryPlaybackAction(playback)) },
            )
        } else {
            poster.value?.let { androidx.compose.foundation.Image(it.asImageBitmap(), name, Modifier.fillMaxSize()) }
            if (target.isEmpty() || posterLoading.value) BusySpinner()
            else androidx.compose.material3.IconButton(
                { if (current()) { started.value = true; controls.value = true } },
                content = { PlayIconContent(model)() },
            )
            if (posterFailed.value) androidx.compose.material3.IconButton(
                { posterAttempt.intValue += 1 },
                Modifier.align(androidx.compose.ui.Alignment.TopEnd),
                content = MessageVideoRetryIcon(model),
            )
        }
    }
}

/** The file name under the video. */
@Composable
internal fun MessageVideoSurfaceContent(name: String) {
    androidx.compose.material3.Text(name, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
}

/** Moves the video into or out of fullscreen; the player is handed over so its position carries on. */
internal fun expand(current: () -> Boolean, playback: VideoPlayback, fullscreen: MutableState<Boolean>, value: Boolean) {
    if (!current() || fullscreen.value == value) return
    playback.moveToReplacement()
    fullscreen.value = value
}

/**
 * Plays the video again while it still shows the same source: the attempt restarts the player, and
 * the frame fetches a renewed address for it when none was supplied.
 */
internal fun retry(
    attachmentOrigin: Triple<Int, Int, Int>?,
    address: String,
    scope: CoroutineScope,
    suppliedSource: Any?,
    latestSource: State<Any?>,
    latestCurrent: State<() -> Boolean>,
    retrying: MutableState<Boolean>,
    model: InoriModel,
    renewedUrl: MutableState<String?>,
    restart: () -> Unit,
) {
    if (retrying.value || !RetryRefreshedActive(suppliedSource, latestSource, latestCurrent)()) return
    retrying.value = true
    if (suppliedSource == null) renewedUrl.value = null
    restart()
}
