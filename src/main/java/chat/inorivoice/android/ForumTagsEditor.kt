/*
 * Renders an editor for a caller-owned list of forum tag drafts and writes every edit straight
 * back into that state list, so the caller sees changes immediately. Each row edits the name,
 * capped at 30 characters, toggles the moderator-only flag, or removes the tag. The add button
 * appends a draft with a hyphen-free random UUID and a localized default name.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID

private const val MAX_FORUM_TAGS = 20

@Composable
internal fun ForumTagsEditor(
    model: InoriModel,
    tags: SnapshotStateList<ForumTagDraft>,
    enabled: Boolean = true
) {
    // Rows come from a copy of the list, and each callback uses its captured index to replace or
    // remove the entry at that position.
    tags.toList().forEachIndexed { index, tag ->
        Column(Modifier.padding(vertical = 6.dp)) {
            OutlinedTextField(
                value = tag.name,
                onValueChange = { tags[index] = tag.copy(name = it.take(30)) },
                enabled = enabled,
                label = { Text(model.t("标签名称", "Tag name")) }
            )
            SwitchRow(
                model.t("仅管理者可选", "Moderator only"),
                tag.requiresApproval,
                enabled
            ) {
                tags[index] = tags[index].copy(requiresApproval = it)
            }
            TextButton(onClick = { tags.removeAt(index) }, enabled = enabled) {
                Text(model.t("删除标签", "Remove tag"))
            }
        }
    }
    // Adding stays disabled once 20 tags exist, so with 19 tags one more can be added before the
    // button turns off.
    TextButton(
        onClick = {
            tags += ForumTagDraft(
                UUID.randomUUID().toString().replace("-", ""),
                model.t("新标签", "New tag"),
                false
            )
        },
        enabled = enabled && tags.size < MAX_FORUM_TAGS
    ) {
        Text(model.t("新增标签", "Add tag"))
    }
}
