/*
 * Result of a spoiler wrap: the new text and selection, the replaced range, and the inserted
 * length.
 */
package chat.inorivoice.android

import androidx.compose.ui.text.TextRange

data class ComposerSpoilerEdit(
    val text: String,
    val selection: TextRange,
    val start: Int,
    val end: Int,
    val inserted: Int,
)
