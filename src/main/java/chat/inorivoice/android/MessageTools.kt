/*
 * Supports the message composer: it uploads attachments under a size cap, keeps mention spans in
 * plain composer text in step with edits, turns stored HTML into editable text with mention
 * offsets, renders text and mentions back to HTML, and merges JSON state. Mention offsets are
 * character positions in the plain text. composerMentionRanges and messageHtml both check that a
 * label still sits at its offset, so a stale span is dropped rather than misplaced.
 * editableMessageWithMentions yields the text and offsets that mentionsAfterEdit then updates
 * after each edit.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Html
import androidx.compose.ui.text.TextRange
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.TextNode

/**
 * A null cursor or an empty result both fall back to the name "attachment".
 */
internal fun documentName(context: Context, uri: Uri): String = context.contentResolver.query(uri, null, null, null, null)
    ?.use { c -> if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else "attachment" }
    ?: "attachment"

internal suspend fun Context.uploadDocument(
    rpc: Rpc,
    uri: Uri,
    spoiler: Boolean? = null,
    expectedToken: String = rpc.token,
    isCurrent: () -> Boolean = { true }
): String = withContext(Dispatchers.IO) {
    val name = documentName(this@uploadDocument, uri)
    // With spoiler null the displayed name is uploaded unchanged; otherwise
    // MessageSpoilers.uploadName derives the name from the flag.
    val uploadName = spoiler?.let { MessageSpoilers.uploadName(name, it) } ?: name
    // Enforce the 25 MB limit while reading instead of trusting reported sizes.
    val content = contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // 26_214_400 is 25 × 1024 × 1024. The check runs before each write, so the buffer
            // never exceeds the cap, while a file of exactly that size passes.
            if (output.size().toLong() + read > 26_214_400) throw UploadFailure(413, "local size limit")
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: error("无法读取文件 / Cannot read file")
    // The read above may outlive an account switch.
    if (!isCurrent()) {
        // After a failed check, rpc.upload is not reached, and the upload ends as a cancellation
        // rather than as an ordinary error.
        throw CancellationException("Upload context changed")
    }
    rpc.upload(uploadName, content, expectedToken)
}

internal fun composerMentionRanges(text: String, mentions: List<Mention>): List<TextRange> = mentions.mapNotNull { mention ->
    val end = mention.start + mention.label.length
    if (
        !mention.validTarget ||
        mention.label.isEmpty() ||
        mention.start < 0 ||
        mention.start > text.length - mention.label.length ||
        !text.regionMatches(mention.start, mention.label, 0, mention.label.length)
    ) null else TextRange(mention.start, end)
}

internal fun mentionsAfterEdit(
    before: String,
    after: String,
    mentions: List<Mention>
): List<Mention> {
    // The suffix is measured only after the prefix, so the two never overlap. For example, "aa" to
    // "aaa" gives prefix 2, suffix 0, changed end 2 and delta 1.
    val prefix = before.commonPrefixWith(after).length
    val suffixLength = before.substring(prefix).commonSuffixWith(after.substring(prefix)).length
    val oldChangedEnd = before.length - suffixLength
    // Example: "ab @c d" to "Zab @c d" gives prefix 0, suffix 7, oldChangedEnd 0 and delta 1, so a
    // mention at 3 moves to 4.
    val delta = after.length - before.length
    return mentions.mapNotNull { mention ->
        val mentionEnd = mention.start + mention.label.length
        when {
            // Strictly before the edit: no coordinate changes.
            mentionEnd <= prefix -> mention
            // Strictly after the replaced middle: shift it with the middle interval.
            mention.start >= oldChangedEnd -> mention.copy(start = mention.start + delta)
            // Any overlap makes its relation to the replacement ambiguous.
            else -> null
        }
    }
}

internal fun editableMessageWithMentions(
    html: String,
    toText: (String) -> String,
    channelName: (Int) -> String?
): Pair<String, List<Mention>> {
    // Without an explicit reference, convert the HTML unchanged.
    if (!html.contains("data-type", ignoreCase = true)) return toText(html) to emptyList()
    // Replace each reference with a protected token so that markup conversion
    // cannot rewrite its label.
    val document = Jsoup.parseBodyFragment(html)
    // Without pretty printing, whitespace stays as parsed, so toText sees the same layout as the
    // unmarked HTML.
    document.outputSettings().prettyPrint(false)
    val elements = document.body()
    // A fresh random marker per call keeps user text from matching it by chance. The trailing Z
    // ends the index, so digits that follow the token are not read as part of it.
    val marker = "INORIMENTION${UUID.randomUUID().toString().replace("-", "")}Z"
    val references = mutableListOf<Mention>()
    elements.select("span[data-type=mention], span[data-type=channel-reference]").forEach { node ->
        if (node.closest("a, code, pre, script, style") != null) return@forEach
        val channelReference = node.attr("data-type") == "channel-reference"
        // A missing kind attribute means a user mention; an unknown kind leaves the span
        // untouched.
        val kind = if (channelReference) MentionKind.Channel else when (node.attr("data-mention-kind")) {
            "", "user" -> MentionKind.User
            "role" -> MentionKind.Role
            "everyone" -> MentionKind.Everyone
            "here" -> MentionKind.Here
            else -> return@forEach
        }
        val id = when (kind) {
            MentionKind.User -> node.attr("data-user-id").toIntOrNull() ?: return@forEach
            MentionKind.Role -> node.attr("data-role-id").toIntOrNull() ?: return@forEach
            MentionKind.Channel -> node.attr("data-channel-id").toIntOrNull() ?: return@forEach
            MentionKind.Everyone, MentionKind.Here -> 0
        }
        val sigil = when {
            kind == MentionKind.Channel -> '#'
            else -> '@'
        }
        // Visible text is editable/untrusted. Channel names never come from it.
        val label = if (kind == MentionKind.Channel) "#${channelName(id) ?: return@forEach}" else node.wholeText()
        // Start 0 is a placeholder; the real offset is assigned when markers are rebased below.
        val mention = Mention(0, label, id, kind)
        // Only single-line labels that begin with the sigil and have text after it become tokens.
        // Other spans stay as HTML for toText.
        if (
            mention.validTarget &&
            label.startsWith(sigil) &&
            label.length >= 2 &&
            '\n' !in label &&
            '\r' !in label
        ) {
            // The numeric suffix is the index into references, read back by the regex below.
            node.replaceWith(TextNode("$marker${references.size}Z"))
            references += mention
        }
    }
    // No valid explicit reference means no UUID sentinel enters editable state.
    if (references.isEmpty()) return toText(html) to emptyList()
    val encoded = elements.html()
    val text = toText(encoded)
    val cleaned = StringBuilder()
    val rebased = mutableListOf<Mention>()
    var cursor = 0
    Regex("$marker([0-9]+)Z").findAll(text).forEach { match ->
        val mention = references[match.groupValues[1].toInt()]
        // Rebase from the string actually returned by the shared HTML converter;
        // raw marker positions are not stable across block conversion or entity unescaping.
        cleaned.append(text, cursor, match.range.first)
        // Earlier markers have already been replaced by their labels, so the builder's current
        // length is the mention's offset in the final text.
        rebased += mention.copy(start = cleaned.length)
        cleaned.append(mention.label)
        cursor = match.range.last + 1
    }
    cleaned.append(text, cursor, text.length)
    return cleaned.toString() to rebased
}

internal fun messageHtml(text: String, mentions: List<Mention>, structured: Boolean = false, typography: Boolean = true): String {
    if (structured) return MessageMarkup.toHtml(text, mentions, typography)
    var source = text
    var result = ""
    // Working from the last mention backwards means cutting source never shifts the start of an
    // earlier mention. An overlapping mention now ends past source.length and is skipped.
    for (mention in mentions.sortedByDescending { it.start }) {
        val end = mention.start + mention.label.length
        if (!mention.validTarget || mention.start < 0 || end > source.length) continue
        if (source.substring(mention.start, end) != mention.label) continue
        result = Html.escapeHtml(source.substring(end)) + result
        result = mention.html() + result
        source = source.substring(0, mention.start)
    }
    // All text is escaped and each newline becomes <br>, so the message is a single paragraph.
    return "<p>${(Html.escapeHtml(source) + result).replace("&#10;", "<br>")}</p>"
}

/**
 * The merge is shallow: each top-level key in patch replaces the one in previous, and nested
 * objects are not merged. The string round-trip builds a new object, so previous is left
 * unmodified, and a null patch returns a copy.
 */
internal fun mergeState(previous: JSONObject?, patch: JSONObject?): JSONObject =
    JSONObject(previous?.toString() ?: "{}").also { target ->
        patch?.keys()?.forEach { key -> target.put(key, patch.get(key)) }
    }
