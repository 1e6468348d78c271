/*
 * The floating account bar under the home list: the signed-in user's avatar, name and status
 * (a tap opens the own profile) and the notifications button with its count. A long enough
 * sideways swipe on the bar flips between the home and friends lists.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun YouBar(model: InoriModel, modifier: Modifier = Modifier) {
    val distance = remember { mutableFloatStateOf(0f) }
    val threshold = with(LocalDensity.current) { 72.dp.toPx() }
    Surface(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            .draggable(rememberDraggableState { distance.floatValue += it }, Orientation.Horizontal,
                onDragStarted = YouBarReset(distance), onDragStopped = YouBarSwipe(threshold, model, distance))
            .testTag("you-bar"),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 4.dp,
    ) {
        Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            val me = model.me
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .clickable(onClickLabel = model.t("个人资料", "Profile")) { model.setTab("you") }.padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(model, me, 36)
                Column(Modifier.padding(start = 10.dp)) {
                    Text(me.s("name"), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                    Text(model.statusLabel(me.s("status")), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            BadgedBox(badge = { YouBarBadge(model)(this) }, content = { YouBarNotificationsButton(model)(this) })
        }
    }
}
