/*
 * Wraps the selected text, or the placeholder when nothing is selected, in || spoiler markers, and
 * returns null when the edit would be unsafe. Each candidate is checked by rendering it with
 * MessageMarkup.toHtml and reading MessageSpoilers.ranges.
 */
package chat.inorivoice.android

import androidx.compose.ui.text.TextRange

fun composerSpoilerEdit(snapshot: ComposerSpoilerBinding.Snapshot, placeholder: String): ComposerSpoilerEdit? {
    val start = snapshot.selection.min
    val end = snapshot.selection.max
    if (start < 0 || end > snapshot.text.length) return null
    // An empty selection inserts the placeholder at the caret; for example, caret 5 gives start =
    // end = 5.
    val selected = snapshot.text.substring(start, end).ifEmpty { placeholder }
    if (selected.isBlank() || selected.first().isWhitespace() || selected.last().isWhitespace()) return null
    if (selected.last() == '\\') return null
    if (selected.any { it == '`' || it == '|' || it == '\n' || it == '\r' }) return null
    // Pick a probe token that does not already occur in the text, then check that it parses as its own spoiler.
    var token = "InoriSpoilerSelectionProbe"
    while (snapshot.text.contains(token)) token += "X"
    val markedText = snapshot.text.replaceRange(start, end, "||$token||")
    val markedSpoiler = MessageSpoilers.ranges(MessageMarkup.toHtml(markedText, emptyList())).any { it.content == token }
    if (!markedSpoiler) return null
    val replacement = "||$selected||"
    val edited = snapshot.text.replaceRange(start, end, replacement)
    val original = MessageSpoilers.ranges(MessageMarkup.toHtml(snapshot.text, emptyList())).size
    val updated = MessageSpoilers.ranges(MessageMarkup.toHtml(edited, emptyList()))
    // The parsed result must gain exactly one spoiler, or the edit is rejected.
    if (updated.size != original + 1) return null
    // Skips the opening "||" so the new selection covers only the wrapped text.
    val contentStart = start + 2
    return ComposerSpoilerEdit(edited, TextRange(contentStart, contentStart + selected.length), start, end, replacement.length)
}
