/*
 * Shows a chat message's video attachment in a rounded inline frame that can open into a
 * fullscreen dialog. A VideoPlayback is built for each attachment identity and retry nonce, and a
 * launched effect attaches a playable Uri to it. That Uri is either the supplied source or, if
 * none is supplied, a URL fetched through m.freshAttachment in backgroundWork, and it is attached
 * only while current() still holds. Poster, start, control and fullscreen state live here and go
 * to VideoViewport, which both frames use, so they share one player. When the player changes or
 * leaves composition, it is released and the poster bitmap is recycled.
 */
package chat.inorivoice.android

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlin.Triple

@Composable
internal fun MessageVideoContent(
    m: InoriModel,
    address: String,
    attachment: ChatWire.Attachment,
    source: Any,
    name: String,
    retryNonce: Int = 0,
    current: () -> Boolean = { true },
    onFailure: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // These hold the latest source and current lambda, so the playback factory and the running
    // effect read fresh values without restarting on every recomposition.
    val latestSource = rememberUpdatedState(source)
    val latestCurrent = rememberUpdatedState(current)
    // retryNonce is a key but source is not, so raising the nonce builds a new VideoPlayback. The
    // new player then makes the DisposableEffect below release the old one.
    val playback = remember(
        context.applicationContext,
        attachment.messageIdValue,
        attachment.index,
        attachment.sizeBytes,
        retryNonce,
    ) { VideoPlayback({ latestCurrent.value() }, lifecycle) }
    val player = playback.player
    val sourceAttempt = playback.attempt
    // This is keyed only on attachment identity, so the flag outlives the new playback that a
    // retry creates.
    val retrying = remember(
        attachment.messageIdValue,
        attachment.index,
        attachment.sizeBytes,
    ) { mutableStateOf(false) }
    // Saved across configuration changes and reset when the address changes; it holds the last URL
    // fetched through freshAttachment.
    val renewedUrl = rememberSaveable(context.applicationContext, address) {
        mutableStateOf<String?>(null)
    }
    // Only a non-empty Uri or String counts as a supplied source; anything else becomes null and
    // sends the effect down the fetch path.
    val suppliedSource = when (val provided = source) {
        is Uri -> provided.toString().takeIf(String::isNotEmpty)
        is String -> provided.takeIf(String::isNotEmpty)
        else -> null
    }
    val attachmentOrigin = Triple(
        attachment.messageIdValue.high,
        attachment.messageIdValue.low,
        attachment.index,
    )
    // The effect restarts whenever playback.attempt or the supplied source changes, so each new
    // attempt attaches the source again.
    LaunchedEffect(
        context.applicationContext,
        address,
        attachment.messageIdValue,
        attachment.index,
        sourceAttempt,
        suppliedSource,
    ) {
        if (!suppliedSource.isNullOrEmpty()) {
            // A supplied source is attached only if this content is still current, and the effect
            // always returns here without fetching.
            if (latestCurrent.value()) {
                renewedUrl.value = suppliedSource
                retrying.value = false
            }
            return@LaunchedEffect
        }
        // A null result from backgroundWork ends the effect without attaching anything.
        val renewed = backgroundWork(
            context.applicationContext,
            { latestCurrent.value() },
            retrying,
        ) {
            m.freshAttachment(address, attachment)
        } ?: return@LaunchedEffect
        // Current is checked again after the suspending fetch, because it may have turned false
        // while the fetch ran.
        if (!latestCurrent.value()) return@LaunchedEffect
        retrying.value = false
        renewedUrl.value = renewed
    }
    val started = rememberSaveable(address, attachment.messageIdValue, attachment.index, source) {
        // When retryNonce is above zero, the content starts in the started state.
        mutableStateOf(retryNonce > 0)
    }
    val poster = remember(
        context.applicationContext,
        attachment.messageIdValue,
        attachment.index,
        attachment.sizeBytes,
    ) { mutableStateOf<Bitmap?>(null) }
    val posterLoading = remember(
        attachment.messageIdValue,
        attachment.index,
        attachment.sizeBytes,
    ) { mutableStateOf(false) }
    val posterFailed = remember(
        attachment.messageIdValue,
        attachment.index,
        attachment.sizeBytes,
    ) { mutableStateOf(false) }
    val posterAttempt = rememberSaveable(
        context.applicationContext,
        attachment.messageIdValue,
        attachment.index,
        attachment.sizeBytes,
    ) { mutableIntStateOf(0) }
    val fullscreen = remember { mutableStateOf(false) }
    val failedHandler = rememberUpdatedState(onFailure)
    LaunchedEffect(playback.failed) { if (playback.failed && latestCurrent.value()) failedHandler.value() }
    val controls = remember { mutableStateOf(false) }
    val interaction = remember { mutableIntStateOf(0) }
    val controlsFocused = remember { mutableStateOf(false) }
    DisposableEffect(context.applicationContext, player) {
        onDispose {
            player?.let(playback::release)
            // The bitmap is cleared after recycling, so nothing later reads a recycled bitmap
            // through poster.
            poster.value?.recycle()
            poster.value = null
        }
    }

    // Shared by the inline frame and the fullscreen dialog; only the outer size differs.
    @Composable
    fun viewport(modifier: Modifier) {
        VideoViewport(
            playback = playback,
            model = m,
            address = address,
            sourceAttempt = sourceAttempt,
            current = current,
            latestCurrent = latestCurrent,
            retrying = retrying,
            latestSource = latestSource,
            suppliedSource = suppliedSource,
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
            modifier = modifier,
            attachmentSize = attachment.sizeBytes,
            controls = controls,
            controlInteractions = interaction,
            controlsFocused = controlsFocused,
        )
    }

    // Width follows the frame aspect at a 280dp height, clamped to the available width;
    // frames narrower than 144dp get a 144dp height floor.
    BoxWithConstraints {
        // With aspect 1.78 and maxWidth 360dp, 280×1.78 is about 498, so fitted is 360dp and the
        // height is min(280, 202) = 202dp. With aspect 0.5, fitted is 140dp, which is below 144,
        // so the height is max(144, 280) = 280dp.
        val fitted = minOf(maxWidth, maxOf(48.dp, 280.dp * playback.aspect))
        val boxHeight = maxOf(if (fitted < 144.dp) 144.dp else 48.dp, minOf(280.dp, fitted / playback.aspect))
        Column(
            Modifier
                .width(fitted)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // During fullscreen the inline frame shows only a label, so the viewport is never
            // composed in both places at once.
            if (fullscreen.value) Box(Modifier.fillMaxWidth().height(boxHeight), Alignment.Center) {
                Text(m.t("正在全屏播放", "Playing fullscreen"))
            } else viewport(Modifier.fillMaxWidth().height(boxHeight).testTag("message-video"))
        }
    }
    if (fullscreen.value) {
        Dialog(
            onDismissRequest = { fullscreen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    BoxWithConstraints(
                        Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The video is fitted inside the weighted box. For a 400×700dp box with
                        // aspect 1.78, 700×1.78 is about 1246, so the width is 400dp and the
                        // height is about 225dp.
                        val fitted = minOf(maxWidth, maxHeight * playback.aspect)
                        viewport(Modifier.width(fitted).height(fitted / playback.aspect))
                    }
                    Text(
                        name,
                        Modifier.fillMaxWidth().padding(16.dp, 4.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Retry goes straight to playback.retry; the launched effect above is keyed on
                    // playback.attempt.
                    TextButton(onClick = playback::retry) {
                        Text(m.t("重试", "Retry"))
                    }
                }
            }
        }
    }
}

/** The video frame both the inline box and the fullscreen dialog show: one player, its controls and actions. */
@Composable
internal fun VideoViewport(
    playback: VideoPlayback,
    model: InoriModel,
    address: String,
    sourceAttempt: Int,
    current: () -> Boolean,
    latestCurrent: State<() -> Boolean>,
    retrying: MutableState<Boolean>,
    latestSource: State<Any?>,
    suppliedSource: Any?,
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
    modifier: Modifier,
    attachmentSize: Long?,
    controls: MutableState<Boolean>,
    controlInteractions: MutableIntState,
    controlsFocused: MutableState<Boolean>,
) {
    val content = MessageVideoBoxContent(
        model, address, current, playback, attachmentOrigin, attachmentSize, sourceAttempt, retrying, latestSource, suppliedSource,
        latestCurrent, scope, renewedUrl, started, poster, name, posterLoading, posterFailed, posterAttempt, fullscreen, controls,
        controlInteractions, controlsFocused,
    )
    BoxWithConstraints(modifier) { content(this) }
}

/**
 * Runs [work] for the frame while [current] holds; a failure ends the retry and gives null, so the
 * frame keeps its retry open.
 */
internal suspend fun backgroundWork(
    context: android.content.Context,
    current: () -> Boolean,
    retrying: MutableState<Boolean>,
    work: suspend () -> String,
): String? = try {
    if (current()) work() else null
} catch (e: java.util.concurrent.CancellationException) {
    throw e
} catch (e: Exception) {
    if (current()) retrying.value = false
    null
}
