/*
 * Draws one member tile in a lazy list. The index picks a user id from items, and that id's entry
 * in the members JSON supplies the mic, deafened and screen-sharing flags. The model supplies the
 * avatar, the display name and the localized icon descriptions. Tapping the tile passes the user
 * id to onMember.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Tile for one voice channel member: avatar, name and status icons.
class VoiceMemberItem(
    private val items: List<Int>,
    private val members: JSONObject?,
    private val onMember: (Int) -> Unit,
    private val model: InoriModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(_scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Members are keyed by the user id as a string. A null members object or a missing key
        // leaves md null, and every flag below then reads as false.
        val md = members?.optJSONObject(user.toString())
        // Clip comes before clickable so the ripple follows the rounded corners. Padding after
        // clickable keeps the vertical padding inside the touch area.
        Column(
            Modifier
                .width(92.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onMember(user) }
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(model, model.user(user), 52)
            Text(model.name(user), Modifier.padding(top = 4.dp), textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
                style = MaterialTheme.typography.labelLarge)
            // The mic state is always shown; deafened and screen sharing only when set.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Comparing with true turns a null md into false, so a member without data shows
                // the mic-on icon.
                val muted = md?.optBoolean("micMuted") == true
                Icon(
                    if (muted) InoriIcons.micOff else InoriIcons.mic,
                    contentDescription = if (muted)
                        model.t("已静音", "Muted") else model.t("麦克风开启", "Microphone on"),
                    modifier = Modifier.size(16.dp),
                )
                // optBoolean returns false for an absent key, so each of these icons appears only
                // when its flag is explicitly set.
                if (md?.optBoolean("soundMuted") == true)
                    Icon(
                        InoriIcons.volumeOff,
                        contentDescription = model.t("已关闭耳机", "Deafened"),
                        modifier = Modifier.size(16.dp),
                    )
                if (md?.optBoolean("sharingScreen") == true)
                    Icon(
                        InoriIcons.screenShare,
                        contentDescription = model.t("正在共享屏幕", "Sharing screen"),
                        modifier = Modifier.size(16.dp),
                    )
            }
        }
    }
}
