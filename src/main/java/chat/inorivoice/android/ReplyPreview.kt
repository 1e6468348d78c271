/*
 * Draws a one-row preview of the message that a chat message replies to, and does so only when the
 * message has a replyTo object or a positive replyToMessageId. The replyTo object is used only
 * when its own id is positive. Otherwise the row shows a notice that the original is unavailable
 * and cannot be clicked. With a usable reply, the row shows a curved connector, an avatar or reply
 * icon, the sender name and a one-line excerpt.
 */
package chat.inorivoice.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ReplyPreview(
    m: InoriModel,
    message: JSONObject,
    modifier: Modifier = Modifier,
) {
    // The early return stops the whole row from being composed, the connector included. A positive
    // replyToMessageId with no usable replyTo object still passes this check and ends in the
    // unavailable notice.
    if (!hasReplyPreview(message)) return
    val reply = message.optJSONObject("replyTo")?.takeIf { it.id() > 0 }
    // The sender is empty when the reply is null. A blank sender selects the generic jump label
    // and hides the name text.
    val sender = reply?.let { m.name(it.id("userId")) }.orEmpty()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val line = MaterialTheme.colorScheme.outline
    val jumpLabel = if (sender.isBlank())
        m.t("跳转到原消息", "Jump to original message")
    else
        m.t("跳转到 $sender 的原消息", "Jump to original message from $sender")

    Row(
        modifier
            .fillMaxWidth()
            .then(
                if (reply == null) {
                    Modifier
                } else {
                    // The click passes the outer message rather than the reply object, so the
                    // model works out the reference from the full message.
                    Modifier.clickable(
                        onClickLabel = jumpLabel,
                        role = Role.Button,
                        onClick = { m.openReplyReference(message) },
                    )
                },
            )
            .heightIn(min = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Curved connector line: up from the bottom-left, then bending right at mid-height
        Canvas(Modifier.size(25.dp, 20.dp)) {
            // Insetting every coordinate by the stroke width keeps the round-capped line inside
            // the canvas. On the 25×20dp canvas, the line rises from y=18.5dp to 15dp, curves to
            // (6.5dp, 10dp), then runs flat to x=23.5dp.
            val stroke = 1.5.dp.toPx()
            val midY = center.y
            val radius = 5.dp.toPx()
            val path = Path().apply {
                moveTo(stroke, size.height - stroke)
                lineTo(stroke, midY + radius)
                cubicTo(
                    stroke,
                    midY + radius / 3f,
                    stroke + radius / 3f,
                    midY,
                    stroke + radius,
                    midY,
                )
                lineTo(size.width - stroke, midY)
            }
            drawPath(
                path = path,
                color = line,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }

        if (reply != null) {
            val userId = reply.id("userId")
            // A positive userId selects the avatar. Anything else gets a reply icon of the same
            // 16dp size.
            if (userId > 0) {
                Avatar(m, m.user(userId), 16, false)
            } else {
                Icon(InoriIcons.reply, null, Modifier.size(16.dp), tint = muted)
            }
            if (sender.isNotBlank()) Text(
                sender,
                modifier = Modifier.widthIn(max = 100.dp),
                color = muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        val text = if (reply != null) {
            // Newlines become spaces so that single-line ellipsis works. Content that is blank
            // after plain() is shown as an attachment label.
            plain(reply.s("content")).replace('\n', ' ').ifBlank {
                m.t("附件消息", "Attachment message")
            }
        } else {
            m.t("原消息已删除或无法访问", "Original message was deleted or is unavailable")
        }
        // The weight lets the excerpt fill the remaining width and truncate, while the name is
        // capped at 100dp.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = muted,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * ReplyPreview uses this same check as its guard.
 */
fun hasReplyPreview(message: JSONObject): Boolean {
    return message.optJSONObject("replyTo") != null || message.id("replyToMessageId") > 0
}
