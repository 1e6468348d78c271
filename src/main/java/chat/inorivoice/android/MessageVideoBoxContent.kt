/*
 * Lays out a message's video attachment in a size-aware box: the player takes whatever height is
 * left, a scrollable strip below it holds the transport controls and the file name, and an actions
 * row sits last. All player, poster, fullscreen and control state arrives as state holders and
 * goes straight to MessageVideoBoxInner, so this class owns none of it. Retry and expand callbacks
 * are built with remember, so the same instances survive recomposition until their inputs change.
 */
package chat.inorivoice.android

import android.graphics.Bitmap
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps every state holder the video tile shares with its player, transport and actions. It
 * implements the composable function type with a BoxWithConstraintsScope receiver, so an instance
 * can stand where such content is expected.
 */
private class MessageVideoBoxContent(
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
) : @Composable (BoxWithConstraintsScope.() -> Unit) {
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
                    VideoTransport(model, playback, null, null, retryingVideo, retryVideo)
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
                    model = model,
                    address = address,
                    isVideo = true,
                    onExpand = expandVideo,
                    modifier = Modifier.heightIn(max = headerH),
                    attachmentOrigin = attachmentOrigin,
                    attachmentSize = attachmentSize,
                )
            }
        }
    }
}
