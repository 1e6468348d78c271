/*
 * Draws one voice channel as a clickable row, with a list of its current members below it. It
 * reads the channel's entry in m.voiceMap, keyed by the channel id as a string, and that entry's
 * "users" object, keyed by user id. A flag held in composition state decides whether
 * VoiceJoinSheet is shown. The row compares the channel with m.voiceChannel to choose between
 * opening the voice page and asking to join.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun VoiceChannel(m: InoriModel, ch: JSONObject) {
    // The sheet stays open until its onDone callback sets this back to false.
    var joinSheet by remember { mutableStateOf(false) }
    if (joinSheet) VoiceJoinSheet(m, ch, onDone = { joinSheet = false })
    // Only the channel that matches m.voiceChannel is highlighted and counts as joined.
    val active = m.voiceChannel == ch.id()
    Column {
        // Tapping the active channel opens the voice page; otherwise the join sheet is shown
        Row(modifier = Modifier.fillMaxWidth().clip(channelRowShape).then(if (active) Modifier.background(MaterialTheme.colorScheme.selectedRowColor) else Modifier).clickable(role = Role.Button) { if (active) m.page = "voice" else joinSheet = true }.semantics { selected = active }.heightIn(min = channelRowHeight).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Counts the members to pick the icon state: a "users" object with two keys gives 2,
            // so the icon shows as busy; a missing entry gives 0.
            val voiceChan = m.voiceMap.optJSONObject((ch.id()).toString())
            val users = voiceChan?.optJSONObject("users")
            val occupied = users?.length() ?: 0
            VoiceActivityIcon(occupied > 0, Modifier.testTag("channel-type-${ch.id()}"))
            Spacer(Modifier.width(channelIconGap))
            ChannelRowLabel(ch, active, Modifier.weight(1f))
        }
        // The lookup is repeated here because the values above exist only inside the row's lambda.
        val voiceChan = m.voiceMap.optJSONObject((ch.id()).toString())
        val users = voiceChan?.optJSONObject("users")
        // Each key is read as a numeric user id, in the order given by keys().
        if (users != null) for (k in users.keys()) Row(Modifier.padding(start = 30.dp, top = 3.dp, bottom = 3.dp).clickable { selectVoiceUser(m, k) }, verticalAlignment = Alignment.CenterVertically) {
            val u = users.optJSONObject(k); val uid = k.toInt()
            Avatar(m, m.user(uid), 24, false)
            Text(m.name(uid), Modifier.weight(1f).padding(start = 8.dp), fontSize = 13.sp)
            // Shows the screen icon if the server flags sharing, or, only in the joined channel,
            // if a local advanced screen is published by this user.
            if (u?.optBoolean("sharingScreen") == true || (active && m.voice.advancedScreens.any { it.publisherId == uid })) Icon(
                InoriIcons.screenShare,
                m.t("正在共享", "Sharing screen"),
                Modifier.padding(end = 4.dp).size(15.dp),
                MaterialTheme.colorScheme.primary,
            )
            if (u?.optBoolean("sharingAudio") == true) Icon(
                InoriIcons.musicNote,
                m.t("一起听", "Listening together"),
                Modifier.padding(end = 4.dp).size(15.dp),
                MaterialTheme.colorScheme.primary,
            )
            // The mic icon always shows, and a missing user object or flag shows it as unmuted.
            Icon(if (u?.optBoolean("micMuted") == true) InoriIcons.micOff else InoriIcons.mic, null, Modifier.size(15.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

internal val channelRowShape = RoundedCornerShape(8.dp)
internal val channelRowHeight = 40.dp
internal val channelIconGap = 8.dp

/** The voice channel's icon, in the primary colour while someone is in it. */
@Composable
internal fun VoiceActivityIcon(occupied: Boolean, modifier: Modifier = Modifier) {
    Icon(InoriIcons.volumeUp, null, modifier.size(20.dp), if (occupied) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The channel's name, bold while it is the joined one. */
@Composable
internal fun ChannelRowLabel(ch: JSONObject, active: Boolean, modifier: Modifier = Modifier) {
    Text(ch.s("name"), modifier, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Opens the profile of a member listed under a voice channel. */
internal fun selectVoiceUser(m: InoriModel, key: String) {
    key.toIntOrNull()?.let { m.setSelectedUser(m.user(it)) }
}
