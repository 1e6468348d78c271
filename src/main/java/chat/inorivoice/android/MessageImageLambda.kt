/*
 * Draws one message image attachment inside a BoxWithConstraints, sizes it from a shared aspect
 * ratio, and offers a reload button after a failed load. The class is a composable lambda object.
 * The caller passes fixed values for the image being drawn, plus State holders that are read only
 * when an event fires, so each event sees the newest URL, attempt and callbacks. Every load
 * result, click and retry completion passes through latestImageIsCurrent before it changes
 * anything. A local attempt counter both restarts the load and discards results from older loads.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * The caller owns ratioState; this lambda writes it on a successful load and reads it on every
 * composition, so the box resizes once the real image size is known.
 */
internal class MessageImageLambda(
    private val owner: MessageCollectionSurface,
    private val model: InoriModel,
    private val sourceAttempt: Int,
    private val url: String?,
    private val ratioState: MutableFloatState,
    private val attachmentOrigin: Triple<Int, Int, Int>,
    private val watchState: State<MessageChangeJournal.AttachmentWatch?>,
    private val context: Context,
    private val latestUrlState: State<String?>,
    private val latestAttemptState: State<Int>,
    private val latestOpenState: State<() -> Unit>,
    private val latestFailureState: State<() -> Unit>,
    private val onRetry: (suspend () -> Unit)?,
    private val retryEnabled: Boolean,
    private val latestRetryState: State<(suspend () -> Unit)?>
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(constraintsScope: BoxWithConstraintsScope) {
        // Width is 240dp times the ratio, capped at the available width, and height keeps the
        // ratio. For example, ratio 1.5 with maxWidth 300dp gives min(300, 360) = 300dp wide and
        // 200dp tall.
        val width = minOf(constraintsScope.maxWidth, 240.dp * ratioState.floatValue)
        val layoutModifier = Modifier
            .width(width)
            .height(width / ratioState.floatValue)
        if (!messageImageAvailable(owner, attachmentOrigin, model, watchState)) {
            // Nothing is drawn when messageImageAvailable is false and owner.current() is false
            // too.
            if (owner.current()) Text(model.t("附件暂不可用", "Attachment unavailable"))
            return
        }
        // When owner, sourceAttempt or url changes, the remembered attempt, unavailable and
        // retrying values are discarded. The retry scope leaves composition as well, which cancels
        // any retry coroutine still running.
        key(owner, sourceAttempt, url) {
            val retryScope = rememberCoroutineScope()
            var attempt by remember { mutableIntStateOf(0) }
            // A null url starts out unavailable, so the retry button appears at once and the image
            // click stays disabled.
            var unavailable by remember { mutableStateOf(url == null) }
            var retrying by remember { mutableStateOf(false) }
            val imageUrl = url
            // Callbacks compare the live attempt with this snapshot; once a retry bumps attempt
            // from 0 to 1, a late result from load 0 fails that check.
            val loadAttempt = attempt
            Box(
                modifier = layoutModifier.clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Results that arrive for an earlier load attempt are ignored.
                key(loadAttempt) {
                    // Because it sits under key(loadAttempt), the AsyncImage is recreated and the
                    // same URL loads again each time attempt increases.
                    AsyncImage(
                        model = imageRequest(context, model, imageUrl),
                        contentDescription = model.t("图片", "Image"),
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("message-image")
                            .clickable(enabled = imageUrl != null && !unavailable && !retrying) {
                                // The open callback is read from State when the click happens, so
                                // the newest callback runs rather than one captured earlier.
                                if (latestImageIsCurrent(imageUrl, sourceAttempt, owner, attachmentOrigin, model, watchState, latestUrlState, latestAttemptState)) latestOpenState.value.invoke()
                            },
                        onSuccess = { success ->
                            if (
                                latestImageIsCurrent(imageUrl, sourceAttempt, owner, attachmentOrigin, model, watchState, latestUrlState, latestAttemptState) &&
                                attempt == loadAttempt
                            ) {
                                unavailable = false
                                val drawable = success.result.drawable
                                // Zero sizes are skipped so the ratio never becomes zero or
                                // infinite; for example, an 800x600 image yields 1.333.
                                if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                                    ratioState.floatValue = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
                                }
                            }
                        },
                        onError = {
                            if (
                                latestImageIsCurrent(imageUrl, sourceAttempt, owner, attachmentOrigin, model, watchState, latestUrlState, latestAttemptState) &&
                                attempt == loadAttempt
                            ) {
                                // Setting unavailable shows the retry button (when onRetry is
                                // non-null) and blocks the image click.
                                unavailable = true
                                latestFailureState.value.invoke()
                            }
                        }
                    )
                }
                // The button's presence depends on the constructor onRetry, but a click runs
                // latestRetryState's value and does nothing when that value is null.
                if (onRetry != null && unavailable) {
                    TextButton(
                        onClick = {
                            val retry = latestRetryState.value ?: return@TextButton
                            if (latestImageIsCurrent(imageUrl, sourceAttempt, owner, attachmentOrigin, model, watchState, latestUrlState, latestAttemptState) && !retrying) {
                                // Set before launching, so repeated taps cannot start a second
                                // retry and the button is disabled while it runs.
                                retrying = true
                                retryScope.launch {
                                    retry()
                                    // The image may have changed while retry was suspended, so the
                                    // state is reset and attempt is bumped only if it is still
                                    // current; the bump triggers a fresh load.
                                    if (latestImageIsCurrent(imageUrl, sourceAttempt, owner, attachmentOrigin, model, watchState, latestUrlState, latestAttemptState)) {
                                        retrying = false
                                        unavailable = false
                                        attempt += 1
                                    }
                                }
                            }
                        },
                        enabled = retryEnabled && !retrying
                    ) {
                        if (retrying) {
                            CircularProgressIndicator(Modifier.size(18.dp).testTag("message-image-retrying"), strokeWidth = 2.dp)
                        } else {
                            // When retryEnabled is false the button is disabled and its label asks
                            // for a reconnect instead.
                            Text(if (retryEnabled) model.t("重新加载", "Reload") else model.t("重新连接后重试", "Retry after reconnect"))
                        }
                    }
                }
            }
        }
    }
}

/** The image's surface is live and its attachment is neither removed nor unavailable. */
internal fun messageImageAvailable(
    owner: MessageCollectionSurface,
    origin: Triple<Int, Int, Int>,
    model: InoriModel,
    watch: State<MessageChangeJournal.AttachmentWatch?>,
): Boolean = owner.current() && watch.value?.removed != true && !model.attachmentSourceUnavailable(origin)

/** Still available, and the caller still shows this url at this attempt. */
internal fun latestImageIsCurrent(
    url: String?,
    attempt: Int,
    owner: MessageCollectionSurface,
    origin: Triple<Int, Int, Int>,
    model: InoriModel,
    watch: State<MessageChangeJournal.AttachmentWatch?>,
    latestUrl: State<String?>,
    latestAttempt: State<Int>,
): Boolean = messageImageAvailable(owner, origin, model, watch) && latestUrl.value == url && latestAttempt.value == attempt
