package chat.inorivoice.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/** One cell of the watched-members grid: a panel with the member's voice status. */
@Composable
fun LazyGridItemScope.WatchMemberItem(
    items: List<Int>,
    index: Int,
    members: JSONObject?,
    model: InoriModel,
) {
            // The index must lie within items, or the list lookup throws; the id found there keys
            // both the members lookup and the speaking check.
            val memberId = items[index]
            // A null members object or an id with no entry falls back to an empty object, so
            // optBoolean reads micMuted as false and the member shows as unmuted.
            val member = members?.optJSONObject(memberId.toString()) ?: JSONObject()
            // For the local user, the model's own mute state is used instead of the entry's
            // micMuted flag.
            val muted = if (memberId == model.ownId) model.effectiveMicMuted else member.optBoolean("micMuted")
            // Muting overrides speaking, so a muted id still in speakingUsers gets no highlight.
            val speaking = !muted && model.voice.speakingUsers.contains(memberId)
            // The label follows the same order: muted first, then speaking, otherwise microphone
            // on.
            val status =
                model.t(
                    if (muted) "已静音" else if (speaking) "正在说话" else "麦克风开启",
                    if (muted) "Muted" else if (speaking) "Speaking" else "Microphone on",
                )
            // Only a speaking member gets the 2dp border; otherwise border is null and none is
            // drawn.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = if (speaking) BorderStroke(2.dp, Color(0xFF3BAA72)) else null,
            ) {
                WatchMemberItem(memberId, status, model, member, muted)
            }
        }
