/*
 * Groups a message's JSON reactions by emoji and shows them as chips that can be toggled or opened
 * into a participants sheet. MessageReactions keeps the selected emoji, the emoji with a request
 * in flight and a failure flag, all remembered against a collection surface for the current
 * message, channel and thread. A toggle launches an add or remove call. Its returned ownership is
 * written back into the message only if the same view is still shown.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Rows with a blank emoji are dropped. Within one emoji, repeated rows from the same plugin or
 * user collapse into one. For example, two rows from user 7 and one from plugin x for the same
 * emoji give a group with two entries.
 */
fun reactionGroups(message: JSONObject): List<ReactionGroup> = rows(message, "reactions")
    .filter { it.s("emoji").isNotBlank() }
    .groupBy { it.s("emoji") }
    .map { (emoji, items) ->
        ReactionGroup(
            emoji,
            items.distinctBy { reaction ->
                val pluginId = reaction.s("pluginId")
                // A non-blank pluginId wins over userId, so a row carrying both counts as the
                // plugin. The prefixes keep a plugin and a user with equal ids apart.
                if (pluginId.isNotBlank()) "plugin:$pluginId" else "user:${reaction.id("userId")}"
            },
        )
    }

@Composable
fun MessageReactions(m: InoriModel, message: JSONObject) {
    val reactions = reactionGroups(message)
    val activeChannel = m.channel
    val activeThread = m.thread?.id()
    val canReact = m.canReactToMessages(activeChannel)
    // Because the state below is remembered on this surface, changing the message, channel or
    // thread resets the selection, the pending emoji and the error.
    val surface = rememberMessageCollectionSurface(m, Triple(message.id(), activeChannel, activeThread))
    var selectedEmoji by remember(surface) { mutableStateOf<String?>(null) }
    var pendingEmoji by remember(surface) { mutableStateOf<String?>(null) }
    var mutationFailed by remember(surface) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // True while the same surface, channel and thread are still shown.
    fun current(): Boolean = surface.current() &&
        activeChannel == m.channel &&
        activeThread == m.thread?.id()

    // Clearing a vanished emoji stops the sheet from reopening on its own if that emoji later
    // comes back.
    LaunchedEffect(reactions.map { it.emoji }) {
        if (selectedEmoji != null && reactions.none { it.emoji == selectedEmoji }) {
            selectedEmoji = null
        }
    }

    // Keying on the surface drops the chips' composition when the surface changes.
    key(surface) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            reactions.forEach { group ->
                val mine = graphReactionMine(message, group, m.me.id("id"))
                ReactionChip(
                    emoji = group.emoji,
                    count = group.count,
                    mine = mine,
                    enabled = canReact,
                    contentDescription = m.t("查看回应参与者", "View reaction participants"),
                    onClick = { selectedEmoji = group.emoji },
                    onToggle = {
                        if (!canReact || pendingEmoji == group.emoji) return@ReactionChip
                        val wasMine = mine
                        pendingEmoji = group.emoji
                        mutationFailed = false
                        scope.launch {
                            // The direction comes from mine as it was when tapped, not as it is
                            // when the call returns.
                            val result = if (wasMine) {
                                m.removeGraphReaction(message.id(), group.emoji)
                            } else {
                                m.addGraphReaction(message.id(), group.emoji)
                            }
                            val currentSurface = current()
                            val provenMine = result.getOrNull()
                            // The message JSON is updated only for a success on a view that is
                            // still shown; a result that arrives after navigating away is dropped.
                            if (currentSurface && provenMine != null) {
                                graphSetReactionMine(message, group.emoji, provenMine, m.ownId)
                            }
                            // Pending is cleared whatever the outcome, so the chip can be tapped
                            // again after a failure; while a request is pending, taps on that
                            // emoji are ignored.
                            pendingEmoji = null
                            if (result.isFailure) mutationFailed = true
                        }
                    },
                )
            }
        }
    }
    // The error stays until the next toggle resets it or the surface changes.
    if (mutationFailed) {
        Text(
            m.t("回应未更新，请重试", "Reaction was not updated. Please retry."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }

    val selected = reactions.firstOrNull { it.emoji == selectedEmoji }
    if (selected != null) {
        ReactionParticipantsSheet(m, selected) { selectedEmoji = null }
    }
}

@Composable
fun ReactionParticipantsSheet(m: InoriModel, group: ReactionGroup, close: () -> Unit) =
    FixedSurfaceDialog(close) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
            contentPadding = PaddingValues(16.dp),
        ) {
            item {
                ReactionParticipantsHeader(group, m)
            }
            // Ids are prefixed so that a user and a plugin with the same id do not share a
            // LazyColumn key.
            items(group.users, key = { "user:$it" }) { userId ->
                ReactionUserItem(userId, m)
            }
            items(group.plugins, key = { "plugin:$it" }) { pluginId ->
                ReactionPluginItem(pluginId, m)
            }
        }
    }
