/*
 * Shows a full-screen image viewer: a zoomable, pannable image above a row of media actions, with
 * loading and failure panels laid over the image. The class gets all its state holders from its
 * caller and only reads and writes them. The image request is keyed on the surface and an attempt
 * counter, so changing either starts a fresh load. Every success or error callback first passes
 * canApplyDecode, which drops results from an old request. The first failure for an attachment
 * starts one automatic imageViewerRetry, and after that the failure panel's button calls the same
 * routine.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the viewer's inputs and shared state so the composable and its callbacks work on one set.
 * url is the address this viewer was built with and is compared against the current value of
 * suppliedUrl, while displayedUrl is what the image request and the actions actually use.
 */
private class ImageViewerBoxContent(
    private val model: InoriModel,
    private val surface: MessageCollectionSurface,
    private val close: () -> Unit,
    private val attachment: Triple<Int, Int, Int>?,
    private val attachmentSize: Long?,
    private val context: Context,
    private val scale: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val transform: TransformableState,
    private val suppliedUrl: State<String>,
    private val url: String,
    private val sourceWatch: State<MessageChangeJournal.AttachmentWatch?>,
    private val attempt: MutableIntState,
    private val renewing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val autoRenewed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val displayedUrl: MutableState<String>
) {
    /**
     * Uses the scope only for its maxHeight, which caps the actions area below the image.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Actions area takes 42% of the height, at least 56dp, never more than the whole box.
        val mediaMaxHeight = minOf(boxScope.maxHeight, maxOf(56.dp, boxScope.maxHeight * 0.42f))
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the image all the height the actions leave, since the actions are
            // bounded only by a maximum.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Captured once, so later callbacks compare against the attempt this request was
                // made for, not whatever the counter holds when they fire.
                val viewerAttempt = attempt.intValue
                // A new surface or attempt disposes the old AsyncImage and builds a new one, which
                // reloads even when displayedUrl has not changed.
                key(surface, viewerAttempt) {
                    AsyncImage(
                        imageRequest(context, model, displayedUrl.value),
                        model.t("图片预览", "Image preview"),
                        Modifier.fillMaxSize()
                            .graphicsLayer {
                                // Scale and pan are read inside the graphicsLayer block, so
                                // gestures redraw the layer without recomposing the image.
                                scaleX = scale.floatValue; scaleY = scale.floatValue
                                translationX = pan.value.x; translationY = pan.value.y
                            }
                            .transformable(transform)
                            .pointerInput(
                                displayedUrl.value,
                                ImageViewerTapHandler(scale, pan)
                            ),
                        contentScale = ContentScale.Fit,
                        onSuccess = {
                            if (canApplyDecode(
                                    surface, url, viewerAttempt, suppliedUrl, attachment,
                                    model, sourceWatch, attempt, renewing
                                )
                            ) { loading.value = false; failed.value = false }
                        },
                        onError = { state ->
                            handleError(
                                attachment, surface, url, viewerAttempt, suppliedUrl,
                                model, sourceWatch, attempt, renewing, loading, failed,
                                autoRenewed, scope, close, displayedUrl, state
                            )
                        }
                    )
                }
                // Cleared only by an accepted success or by handleError, so the panel stays up
                // while callbacks are being ignored as stale.
                if (loading.value) {
                    Column(
                        Modifier.align(Alignment.Center)
                            .background(
                                MaterialTheme.colorScheme.surface,
                                MaterialTheme.shapes.large
                            ).padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        BusySpinner()
                        Text(
                            model.t("正在加载图片…", "Loading image…"),
                            Modifier.padding(top = 12.dp)
                        )
                    }
                }
                // The outer 24dp padding is applied before the background, so the panel sits inset
                // from the box edges.
                if (failed.value) {
                    Column(
                        Modifier.align(Alignment.Center).padding(24.dp)
                            .background(
                                MaterialTheme.colorScheme.surface,
                                MaterialTheme.shapes.large
                            ).padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            model.t(
                                "图片加载失败，请重试。",
                                "Could not load image. Retry."
                            )
                        )
                        // Disabled while a renewal runs, so a second retry cannot be started on
                        // top of it.
                        Button(
                            {
                                imageViewerRetry(
                                    surface, url, attachment, scope, suppliedUrl, renewing,
                                    model, sourceWatch, close, attempt, failed, loading,
                                    displayedUrl
                                )
                            },
                            enabled = !renewing.value
                        ) { Text(imageViewerButtonLabel(model)) }
                    }
                }
            }
            // Capped by mediaMaxHeight: a 800dp box gives 336dp, a 100dp box gives 56dp, and a
            // 40dp box gives the full 40dp. The actions are enabled only when no renewal runs and
            // no failure is shown.
            MediaPreviewActions(
                model, displayedUrl.value, false,
                { surface.dismiss(close) },
                Modifier.heightIn(max = mediaMaxHeight),
                attachment,
                !renewing.value && !failed.value,
                attachmentSize
            )
        }
    }

    /**
     * All five checks must hold. If a request was made at attempt 2 and the counter has since
     * moved to 3, its callback is ignored. Here the parameter named suppliedUrl receives the plain
     * url, and currentUrl receives the suppliedUrl state.
     */
    private fun canApplyDecode(
        surface: MessageCollectionSurface,
        suppliedUrl: String,
        requestedAttempt: Int,
        currentUrl: State<String>,
        attachment: Triple<Int, Int, Int>?,
        model: InoriModel,
        sourceWatch: State<MessageChangeJournal.AttachmentWatch?>,
        attempt: MutableIntState,
        renewing: MutableState<Boolean>
    ): Boolean = surface.current() &&
            currentUrl.value == suppliedUrl &&
            !imageViewerSourceUnavailable(attachment, model, sourceWatch) &&
            attempt.intValue == requestedAttempt &&
            !renewing.value

    private fun handleError(
        attachment: Triple<Int, Int, Int>?,
        surface: MessageCollectionSurface,
        suppliedUrl: String,
        requestedAttempt: Int,
        currentUrl: State<String>,
        model: InoriModel,
        sourceWatch: State<MessageChangeJournal.AttachmentWatch?>,
        attempt: MutableIntState,
        renewing: MutableState<Boolean>,
        loading: MutableState<Boolean>,
        failed: MutableState<Boolean>,
        autoRenewed: MutableState<Boolean>,
        scope: CoroutineScope,
        close: () -> Unit,
        displayedUrl: MutableState<String>,
        errorState: AsyncImagePainter.State.Error
    ) {
        // Stale errors are dropped by the same check used for success, so an old request cannot
        // overwrite the state of a newer one.
        if (canApplyDecode(
                surface, suppliedUrl, requestedAttempt, currentUrl, attachment, model,
                sourceWatch, attempt, renewing
            )
        ) {
            loading.value = false
            // Set even when an automatic retry follows, so the actions are disabled from this
            // point on.
            failed.value = true
            // Renew the source automatically once per viewer before asking the user.
            if (attachment != null && !autoRenewed.value) {
                // Marked before the call so that a failure reported during the retry cannot start
                // a second automatic one. Nothing in this class resets it. A null attachment skips
                // this step and leaves only the manual retry button.
                autoRenewed.value = true
                imageViewerRetry(
                    surface, suppliedUrl, attachment, scope, currentUrl, renewing,
                    model, sourceWatch, close, attempt, failed, loading, displayedUrl
                )
            }
        }
    }
}

internal fun imageViewerButtonLabel(model: InoriModel): String = model.t("重试", "Retry")

/** The viewed attachment was removed or its source became unavailable; a plain url never is. */
internal fun imageViewerSourceUnavailable(
    attachment: Triple<Int, Int, Int>?,
    model: InoriModel,
    sourceWatch: State<MessageChangeJournal.AttachmentWatch?>,
): Boolean = attachment != null && (sourceWatch.value?.removed == true || model.attachmentSourceUnavailable(attachment))

/**
 * Reloads the viewer's image: an attachment gets a renewed address first, a plain url only a new
 * attempt. A stale surface or url, or a renewal already running, does nothing; a source that is
 * gone or denied closes the viewer.
 */
internal fun imageViewerRetry(
    surface: MessageCollectionSurface,
    url: String,
    attachment: Triple<Int, Int, Int>?,
    scope: CoroutineScope,
    suppliedUrl: State<String>,
    renewing: MutableState<Boolean>,
    m: InoriModel,
    sourceWatch: State<MessageChangeJournal.AttachmentWatch?>,
    close: () -> Unit,
    attempt: MutableIntState,
    failed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    displayedUrl: MutableState<String>,
) {
    fun closeUnavailable() = surface.dismiss {
        close()
        m.error = m.t("附件已不可用。", "This attachment is no longer available.")
    }
    if (!surface.current() || suppliedUrl.value != url || renewing.value) return
    if (imageViewerSourceUnavailable(attachment, m, sourceWatch)) return closeUnavailable()
    failed.value = false
    loading.value = true
    if (attachment == null) {
        attempt.intValue += 1
        return
    }
    renewing.value = true
    val requestedAttempt = attempt.intValue
    fun current() = surface.current() && suppliedUrl.value == url && attempt.intValue == requestedAttempt
    scope.launch {
        try {
            val renewed = renewAttachmentUrl(m, attachment) { current() && !imageViewerSourceUnavailable(attachment, m, sourceWatch) }
            if (!current()) return@launch
            if (imageViewerSourceUnavailable(attachment, m, sourceWatch)) return@launch closeUnavailable()
            displayedUrl.value = renewed
            renewing.value = false
            attempt.intValue += 1
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current()) {
                if (imageViewerSourceUnavailable(attachment, m, sourceWatch) || isAttachmentAccessDenied(e)) closeUnavailable()
            }
        } finally {
            if (current()) {
                renewing.value = false
                if (loading.value) { loading.value = false; failed.value = true }
            }
        }
    }
}
