/*
 * Shows a searchable, grouped emoji grid and hands the chosen glyph to a callback, either inside a
 * dialog or embedded compactly with a back-to-keyboard button. EmojiSheet captures the current
 * thread and edit target, and it ignores dismissals and picks once either changes or its surface
 * is no longer current. EmojiPickerContent loads the catalog once and then filters it by the
 * search text or the selected group. Every user action checks isCurrent first, so input that
 * arrives late is dropped.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Wraps the picker in a dialog whose dismiss and choose actions go through the collection surface,
 * so the pick runs inside surface.dismiss rather than before it.
 */
@Composable
fun EmojiSheet(
    m: InoriModel,
    close: () -> Unit,
    isCurrent: () -> Boolean = { true },
    choose: (String) -> Unit
) {
    // These ids are read once per composition, so current() compares against the thread and edit
    // target the sheet was opened for.
    val threadId = m.thread?.id()
    val editingId = m.editing?.id()
    // The surface is keyed by the thread and editing ids, so switching either one gives a
    // different surface.
    val surface = rememberMessageCollectionSurface(m, "emoji" to (threadId to editingId))
    // True only while the sheet still belongs to the same thread and edit target
    fun current(): Boolean =
        surface.current() &&
            threadId == m.thread?.id() &&
            editingId == m.editing?.id() &&
            isCurrent()
    FixedSurfaceDialog(
        onDismissRequest = { if (current()) surface.dismiss(close) }
    ) {
        // Passes the local current() rather than the caller's isCurrent, so checks inside the
        // picker also cover the thread and edit-target match.
        EmojiPickerContent(
            m = m,
            isCurrent = ::current,
            choose = { emoji -> if (current()) surface.dismiss { choose(emoji) } }
        )
    }
}

/**
 * A null close gives the full layout with a title and search field; a non-null close gives the
 * compact layout with a keyboard button, a search button when openSearch is given, and a grid
 * that fills the remaining height.
 */
@Composable
fun EmojiPickerContent(
    m: InoriModel,
    modifier: Modifier = Modifier,
    close: (() -> Unit)? = null,
    openSearch: (() -> Unit)? = null,
    isCurrent: () -> Boolean,
    choose: (String) -> Unit
) {
    val context = LocalContext.current
    val threadId = m.thread?.id()
    val editingId = m.editing?.id()
    // Stays empty until the catalog load finishes, and while it is empty a spinner is shown.
    var emojis by remember { mutableStateOf<List<MobileEmoji>>(emptyList()) }
    // Query and group are saved across recreation but reset to empty whenever the account
    // generation, navigation revision, thread or edit target changes.
    var query by rememberSaveable(m.accountGeneration, m.navigationRevision, threadId, editingId) { mutableStateOf("") }
    var group by rememberSaveable(m.accountGeneration, m.navigationRevision, threadId, editingId) { mutableStateOf("") }
    // Keyed on Unit, so the catalog loads once each time this composable enters composition.
    LaunchedEffect(Unit) { emojis = EmojiCatalog.load(context) }
    // Groups appear in the order of their first entry in the catalog.
    val groups = emojis.map { it.group }.distinct()
    // A non-blank query ignores the selected group and matches the trimmed text against the glyph,
    // name and keywords joined by spaces, ignoring case; for example, " Cat " matches a name
    // containing "cat" in any group.
    val matches = remember(emojis, query, group) {
        emojis.filter { emoji ->
            if (query.isBlank()) {
                // An empty group means no group is selected yet, so every emoji passes.
                group.isEmpty() || emoji.group == group
            } else {
                "${emoji.glyph} ${emoji.name} ${emoji.keywords}"
                    .contains(query.trim(), ignoreCase = true)
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = if (close != null) 8.dp else 16.dp)
    ) {
        if (close == null) {
            Text(
                m.t("表情", "Emoji"),
                style = MaterialTheme.typography.titleLarge
            )
            OutlinedTextField(
                value = query,
                onValueChange = { if (isCurrent()) query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                placeholder = {
                    Text(m.t("搜索表情（中文 / English）", "Search emoji"))
                },
                singleLine = true
            )
        }
        // The group row is hidden while searching, because group selection has no effect on the
        // results then.
        if (query.isBlank()) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                close?.let { dismiss ->
                    item {
                        FilledIconButton(
                            onClick = dismiss,
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.Keyboard,
                                m.t("关闭表情", "Back to keyboard")
                            )
                        }
                    }
                }
                openSearch?.let { search ->
                    item {
                        IconButton(onClick = { if (isCurrent()) search() }, modifier = Modifier.size(44.dp)) {
                            Icon(Icons.Default.Search, m.t("搜索表情", "Search emoji"))
                        }
                    }
                }
                items(groups) { item ->
                    FilterChip(
                        selected = group == item,
                        onClick = { if (isCurrent()) group = item },
                        label = { Text(emojiGroup(m, item)) },
                        modifier = Modifier.semantics { heading() }
                    )
                }
            }
        }
        // The grid below is still laid out in both cases; it is just empty.
        if (emojis.isEmpty()) {
            BusySpinner(Modifier.padding(24.dp))
        } else if (matches.isEmpty()) {
            Text(
                m.t("没有匹配的表情", "No matching emoji"),
                modifier = Modifier.padding(24.dp)
            )
        }
        // The compact layout's weight only works because this grid sits directly inside the
        // Column.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(48.dp),
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (close != null) Modifier.weight(1f)
                    else Modifier.heightIn(max = 360.dp)
                ),
            contentPadding = PaddingValues(
                vertical = if (close != null) 2.dp else if (query.isBlank()) 12.dp else 0.dp
            )
        ) {
            // Glyphs are used as lazy keys, so every glyph in the catalog must be unique or the
            // grid throws on duplicate keys.
            items(matches, key = { it.glyph }) { emoji ->
                IconButton(
                    onClick = { if (isCurrent()) choose(emoji.glyph) },
                    modifier = Modifier
                        .size(48.dp)
                        .semantics {
                            contentDescription = "${emoji.glyph} ${emoji.name}"
                        }
                ) {
                    Text(emoji.glyph, style = MaterialTheme.typography.headlineMedium)
                }
            }
        }
    }
}

/**
 * Known catalog group names get a short English label; any other name is used unchanged for both
 * languages.
 */
private fun emojiGroup(m: InoriModel, group: String): String =
    m.t(group, when (group) {
        "笑脸与情感" -> "Smileys"
        "人物与手势" -> "People"
        "动物与自然" -> "Nature"
        "食物与饮料" -> "Food"
        "旅行与地点" -> "Travel"
        "活动" -> "Activities"
        "物品" -> "Objects"
        "符号" -> "Symbols"
        "旗帜" -> "Flags"
        else -> group
    })
