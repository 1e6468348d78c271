/*
 * Shows a "Member volumes" option for the current voice call, which opens a dialog listing the
 * other participants as radio rows with the chosen member's audio settings above the list. The
 * channel, selection revision, account generation and audio realm are read once per composition.
 * Every click, and the child settings panel, re-checks them through isCurrent and stillSelected,
 * so input is ignored once any of them changes. participants reads member ids from the voice map,
 * drops non-numeric keys, ids of zero or below and the own id, then sorts by lowercased name with
 * ties broken by id.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import java.util.Locale

import kotlin.sequences.asSequence

/** Applies each remote participant's volume through an explicit member picker. */
@Composable
fun VoiceParticipantVolumes(model: InoriModel) {
    val channelId = model.voiceChannel
    val revision = model.voiceSelectionRevision
    val account = model.accountGeneration
    val realm = model.localAudio.realm
    // For example, two members both named "Ann" with ids 12 and 5 list as 5, 12; a missing channel
    // or "users" object yields an empty list.
    val users = participants(model, channelId)
    // Both states are keyed on account, realm and revision, so a change in any of them closes the
    // dialog and clears the selection. A channel change is not a key, so it is caught by the
    // isCurrent checks instead.
    var open by remember(account, realm, revision) { mutableStateOf(false) }
    var selected by remember(account, realm, revision) { mutableIntStateOf(0) }
    val title = model.t("成员音量", "Member volumes")
    // An already open dialog keeps rendering when the last member leaves, so it can show the empty
    // message instead of vanishing.
    if (users.isEmpty() && !open) return
    VoiceOption(
        InoriIcons.graphicEq,
        title,
        isCurrent(model, channelId, revision, account, realm) && users.isNotEmpty(),
        onClick = {
            if (isCurrent(model, channelId, revision, account, realm)) {
                // Re-reads the list at click time rather than using this composition's snapshot.
                // Because participants never returns ids of zero or below, 0 here means nobody,
                // and the dialog stays closed.
                selected = participants(model, channelId).firstOrNull() ?: 0
                open = selected > 0
            }
        },
    )
    // The dialog is hidden whenever the context is stale, even though open may still be true, for
    // example after leaving the call.
    if (!open || !isCurrent(model, channelId, revision, account, realm)) return
    // Falls back to the first member when the chosen one has left; selected 7 with users [3, 9]
    // gives 3, and an empty list gives null.
    val active = selected.takeIf { users.contains(it) } ?: users.firstOrNull()
    FixedSurfaceDialog({ open = false }) {
        Text(
            title,
            modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        LazyColumn(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
        ) {
            if (active == null) {
                item {
                    Text(
                        model.t(
                            "当前没有其他成员。",
                            "There are no other members in this call.",
                        ),
                        modifier = Modifier.padding(8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Keying on the member recreates the settings panel when the selection moves, so
                // no state carries over between members.
                item(key = "volume-$active") {
                    Text(model.name(active), modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium)
                    ParticipantAudioSettings(
                        model,
                        active,
                        isActive = {
                            stillSelected(
                                open,
                                model,
                                channelId,
                                revision,
                                account,
                                realm,
                                selected,
                                active,
                            )
                        },
                    )
                    HorizontalDivider()
                }
                // Rows are keyed by user id, so they keep their identity when a rename reorders
                // the list.
                items(users.size, key = { users[it] }) { index ->
                    val user = users[index]
                    val isSelected = active?.equals(user) == true
                    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(isSelected, role = Role.RadioButton) {
                        // Ignores taps on a row whose member has already left or when the context
                        // has gone stale.
                        if (isCurrent(model, channelId, revision, account, realm) && participants(model, channelId).contains(user)) selected = user
                    }.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(isSelected, null)
                        Avatar(model, model.user(user), 28, false)
                        Text(model.name(user), modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
        // Closing clears only open. The selected id is kept, but the next open from the option
        // replaces it with the first member.
        TextButton(onClick = { open = false }, modifier = Modifier.align(Alignment.End).padding(8.dp)) { Text(model.t("关闭", "Close")) }
    }
}

/** Confirms that the call, voice selection, account and audio realm are unchanged. */
private fun isCurrent(
    model: InoriModel,
    channelId: Int,
    revision: Long,
    account: Long,
    realm: LocalAudioRealm,
): Boolean = model.loggedIn && channelId != 0 && model.voiceChannel == channelId &&
    revision == model.voiceSelectionRevision &&
    account == model.accountGeneration &&
    realm == model.localAudio.realm

/** Keeps a child settings panel tied to its visible parent and selected member. */
private fun stillSelected(
    open: Boolean,
    model: InoriModel,
    channelId: Int,
    revision: Long,
    account: Long,
    realm: LocalAudioRealm,
    selected: Int,
    userId: Int,
): Boolean = open && isCurrent(model, channelId, revision, account, realm) &&
    participants(model, channelId).let { users ->
        (selected.takeIf { users.contains(it) } ?: users.firstOrNull()) == userId
    }

/**
 * Lists the other members of the call, sorted by name and then by id.
 */
private fun participants(model: InoriModel, channelId: Int): List<Int> =
    model.voiceMap.optJSONObject(channelId.toString())?.optJSONObject("users")?.keys()?.asSequence()
        ?.mapNotNull { key -> key.toIntOrNull() }
        ?.filter { it > 0 && it != model.ownId }
        ?.sortedWith(compareBy<Int> { model.name(it).lowercase(Locale.ROOT) }.thenBy { it })
        ?.toList()
        .orEmpty()
