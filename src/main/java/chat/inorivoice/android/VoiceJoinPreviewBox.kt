/*
 * Draws a swipeable preview for joining a voice room, whose height grows from a font-scaled
 * collapsed size toward 85% of the available height. The shown height comes from dragExpansion
 * while a finger is down and from the progress Animatable otherwise, both as a fraction from 0 to
 * 1. Drag gestures and taps on the handle both end in settle, which hands the drag value over to a
 * spring animation. Below a draggable header sit a scrolling member area and a footer with the
 * mute toggle and join button, whose actions go back to the caller through callbacks.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Must run inside BoxWithConstraints, because maxHeight sizes the sheet. The caller owns
 * expandedDelegate, and settle writes it before any animation starts, so it holds the target state
 * rather than the height currently shown.
 */
@Composable
internal fun BoxWithConstraintsScope.VoiceJoinPreviewBox(
    onDismiss: () -> Unit,
    model: InoriModel,
    expandedDelegate: MutableState<Boolean>,
    roomName: String,
    ids: List<Int>,
    members: JSONObject,
    onMember: (Int) -> Unit,
    error: String,
    ready: Boolean,
    sameRoom: Boolean,
    startMuted: Boolean,
    onToggleMute: () -> Unit,
    allowed: Boolean,
    onJoin: () -> Unit,
) {
    val expanded = expandedDelegate
    val density = LocalDensity.current
    // Font scales below 1 count as 1, so the collapsed height never drops under 340dp unless
    // maxHeight is smaller. At fontScale 1.3 with room to spare it is 442dp.
    val collapsedHeight = minOf(maxHeight, (340 * density.fontScale.coerceAtLeast(1f)).dp)
    // This is the extra height at full expansion. With maxHeight 800dp and a 442dp collapsed
    // height it is 680 - 442 = 238dp. When 85% of maxHeight is below the collapsed height the
    // range is 0, and dragging cannot resize the sheet.
    val expansionRange = maxOf(collapsedHeight, maxHeight * 0.85f) - collapsedHeight
    val expansionRangePx = with(density) { expansionRange.toPx() }
    // Holds the settled or animating expansion fraction. A non-null dragExpansion overrides it in
    // the height calculation.
    val progress = remember { Animatable(0f) }
    val dragExpansion = remember { mutableStateOf<Float?>(null) }
    val isDragging = remember { mutableStateOf(false) }
    // Net vertical drag distance in pixels since the drag began; a positive value means the finger
    // moved down overall.
    val movementProgress = remember { mutableFloatStateOf(0f) }
    val settleJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val reducedMotion = LocalReducedMotion.current
    // Moves toward the expanded or collapsed state, starting from wherever the drag or a running
    // animation left the height. initialVelocity is the drag velocity in pixels per second.
    fun settle(
        targetExpanded: Boolean,
        initialVelocity: Float = 0f,
    ) {
        expanded.value = targetExpanded
        // A pending drag value wins over progress, so the animation starts at the height currently
        // on screen.
        val start = dragExpansion.value ?: progress.value
        val target = if (targetExpanded) 1f else 0f
        settleJob.value?.cancel()
        settleJob.value = scope.launch {
            // Snapping before dragExpansion is cleared keeps the drawn height continuous. With
            // reduced motion the snap lands directly on the target and no spring runs.
            progress.snapTo(if (reducedMotion) target else start)
            dragExpansion.value = null
            if (reducedMotion) return@launch
            // The velocity is negated and divided by the range, turning pixels per second (where
            // up is negative) into expansion fraction per second. A zero range would divide by
            // zero, so the velocity falls back to 0.
            progress.animateTo(
                targetValue = target,
                animationSpec = spring(dampingRatio = 1f, stiffness = 1500f),
                initialVelocity = if (expansionRangePx > 0f) -initialVelocity / expansionRangePx else 0f,
            )
        }
    }
    // Each delta becomes a fraction of the range. With a 600px range, a -60px move adds 0.1, and
    // the result is clamped to 0..1.
    val dragState = rememberDraggableState { delta ->
        movementProgress.floatValue += delta
        // Dragging up (negative delta) grows the preview.
        if (expansionRangePx > 0f) dragExpansion.value = ((dragExpansion.value ?: progress.value) - delta / expansionRangePx).coerceIn(0f, 1f)
    }
    // When a drag starts, any running settle is cancelled and the current animated value is frozen
    // into dragExpansion, so the drag picks up from the visible height.
    val dragModifier = Modifier.draggable(
        state = dragState,
        orientation = Orientation.Vertical,
        onDragStarted = {
            settleJob.value?.cancel()
            isDragging.value = true
            movementProgress.floatValue = 0f
            dragExpansion.value = progress.value
        },
        onDragStopped = { velocity ->
            isDragging.value = false
            val current = dragExpansion.value ?: progress.value
            if (!expanded.value && current <= 0f && movementProgress.floatValue > 0f) {
                // A net downward drag that ends while collapsed and at zero expansion closes the
                // preview instead of settling. The drag value is cleared first, so the height
                // falls back to progress.
                dragExpansion.value = null
                onDismiss()
            } else {
                // A fling decides by its direction, with upward (negative) meaning expand. A
                // release with no velocity expands only at 0.5 or more, so 0.4 collapses and 0.6
                // expands.
                settle(if (velocity != 0f) velocity < 0f else current >= 0.5f, velocity)
            }
        },
    )
    val toggleDescription = if (expanded.value) model.t("收起预览", "Collapse preview") else model.t("展开预览", "Expand preview")
    // The height is recomputed whenever either fraction changes, using the same clamped value the
    // gestures write, so the sheet follows the finger.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(collapsedHeight + expansionRange * (dragExpansion.value ?: progress.value).coerceIn(0f, 1f))
            .testTag("voice-join-preview"),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().then(dragModifier),
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping the handle goes through the same settle path as dragging, and its content
            // description names the action the tap will take.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(64.dp)
                    .height(22.dp)
                    .semantics { contentDescription = toggleDescription }
                    .clickable(role = Role.Button) { settle(!expanded.value) },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 32.dp, height = 4.dp)
                        .background(MaterialTheme.colorScheme.outline, RoundedCornerShape(2.dp)),
                )
            }
            Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                // The close button calls onDismiss directly, without collapsing first.
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, model.t("关闭", "Close")) }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 6.dp)) {
                    Text(roomName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(model.t("成员 · ", "Members · ") + ids.size, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
                Icon(InoriIcons.volumeUp, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Because it takes the leftover weight, this area absorbs every height change between the
        // fixed header and footer, and it scrolls when its content outgrows it.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (ids.isEmpty()) {
                    Text(model.t("这里还没有人", "No one here yet"), style = MaterialTheme.typography.titleMedium)
                    Text(model.t("加入语音，开始聊天吧。", "Join voice to start the conversation."), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                } else {
                    LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Items are keyed by member id, so ids must hold no duplicates, because
                        // LazyRow rejects repeated keys.
                        items(ids.size, key = { index -> ids[index] }) { index ->
                            VoiceMemberItem(ids, members, onMember, model)(this, index)
                        }
                    }
                }
                // The error line appears only when the message is non-empty.
                if (error.isNotEmpty()) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        val shape = RoundedCornerShape(16.dp)
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Muting is offered only when the preview is ready and the user is not already in this
            // room.
            FilledTonalIconToggleButton(
                checked = startMuted,
                onCheckedChange = { onToggleMute() },
                enabled = ready && !sameRoom,
                modifier = Modifier.size(52.dp),
                shape = shape,
            ) {
                Icon(if (startMuted) InoriIcons.micOff else InoriIcons.mic, model.t("开始时静音", "Start muted"))
            }
            // The join button is enabled when both ready and allowed are true. When sameRoom is
            // set, its label switches to the already-joined text.
            Button(
                onClick = onJoin,
                enabled = ready && allowed,
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                shape = shape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007A43), contentColor = Color.White),
            ) { Text(if (sameRoom) model.t("已在此语音中", "Already in this voice") else model.t("加入", "Join")) }
        }
    }
}
