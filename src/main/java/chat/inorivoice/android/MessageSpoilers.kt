/*
 * Finds spoiler regions in message HTML, either spans marked data-spoiler="true" or ||text|| runs
 * in plain text, and rewrites them. ranges scans the tokens once, tracking span nesting and
 * code/pre depth. transform replaces the found ranges, and summary and editable turn the result
 * into plain text. uploadName adds or strips a SPOILER_ prefix on attachment names.
 */
package chat.inorivoice.android

import android.text.Html
import java.util.Locale

object MessageSpoilers {
    data class Range(val start: Int, val end: Int, val content: String)

    /**
     * Splits HTML into comments, tags (whose quoted attribute values may hold >), text runs, or a
     * lone "<".
     */
    private val tokens = Regex("<!--[\\s\\S]*?-->|<(?:\"[^\"]*\"|'[^']*'|[^'\">])*>|[^<]+|<")
    private val tagName = Regex("^<\\s*(/?)\\s*([a-zA-Z0-9]+)")
    private val attributes =
        Regex("([a-zA-Z_:][a-zA-Z0-9_:.-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
    private val delimiters = Regex("\\|\\|(.+?)\\|\\|", RegexOption.DOT_MATCHES_ALL)

    /**
     * True when a data-spoiler attribute's first non-empty value, double-, single- or unquoted,
     * equals true ignoring case.
     */
    private fun marked(tag: String): Boolean = attributes.findAll(tag).any {
        it.groupValues[1].equals("data-spoiler", true) &&
            it.groupValues.drop(2).firstOrNull { value -> value.isNotEmpty() }
                ?.equals("true", true) == true
    }

    /**
     * Returns ranges in document order, where start and end cover the tags or || markers and
     * content excludes them.
     */
    fun ranges(html: String): List<Range> {
        val ranges = mutableListOf<Range>()
        var stack = 0
        // Span nesting level of the open spoiler, or -1 when none is open
        var start = -1
        // Offset of the spoiler's opening tag, with content just past it.
        var open = 0
        var content = 0
        var code = 0

        for (token in tokens.findAll(html)) {
            val value = token.value
            val name = tagName.find(value)
            if (name != null) {
                val closing = name.groupValues[1].isNotEmpty()
                val tag = name.groupValues[2].lowercase(Locale.ROOT)
                if (tag == "code" || tag == "pre") {
                    code = (code + if (closing) -1 else 1).coerceAtLeast(0)
                }
                if (tag == "span") {
                    if (!closing) {
                        stack += 1
                        // Only the outermost marked span counts, and nothing inside code or pre
                        // counts.
                        if (start < 0 && code == 0 && marked(value)) {
                            start = stack
                            open = token.range.first
                            content = token.range.last + 1
                        }
                    } else {
                        if (start == stack) {
                            ranges += Range(
                                open,
                                token.range.last + 1,
                                html.substring(content, token.range.first),
                            )
                            start = -1
                        }
                        stack = (stack - 1).coerceAtLeast(0)
                    }
                }
            } else if (!value.startsWith("<") && start < 0 && code == 0) {
                // Delimiters inside a spoiler span or code/pre are ignored; text "a ||b|| c" at
                // offset 10 yields Range(12, 17, "b").
                delimiters.findAll(value).forEach { match ->
                    ranges += Range(
                        token.range.first + match.range.first,
                        token.range.first + match.range.last + 1,
                        match.groupValues[1],
                    )
                }
            }
        }
        // An unclosed spoiler span runs to the end of the input.
        if (start >= 0) ranges += Range(open, html.length, html.substring(content))
        return ranges
    }

    fun transform(html: String, replacement: (Int, String) -> String): String {
        var result = html
        // Replacing the last range first keeps earlier offsets valid; with three ranges,
        // reversedIndex 0 maps back to index 2.
        ranges(html).asReversed().forEachIndexed { reversedIndex, range ->
            val index = ranges(html).lastIndex - reversedIndex
            result = result.replaceRange(range.start, range.end, replacement(index, range.content))
        }
        return result
    }

    fun summary(
        html: String,
        channelName: ((Int) -> String)? = null,
        unknownChannel: String = "Unknown Channel",
    ): String {
        // Each spoiler becomes [Spoiler] before display markup and tags are stripped.
        val masked = transform(html) { _, _ -> "[Spoiler]" }
        @Suppress("DEPRECATION")
        return Html.fromHtml(
            MessageMarkup.displayHtml(masked, channelName = channelName, unknownChannel = unknownChannel),
            Html.FROM_HTML_MODE_COMPACT,
        ).toString().trim()
    }

    fun editable(html: String): String {
        @Suppress("DEPRECATION")
        return Html.fromHtml(
            transform(html) { _, content -> "||$content||" },
            Html.FROM_HTML_MODE_COMPACT,
        ).toString().trim()
    }

    fun attachment(name: String): Boolean = name.startsWith("SPOILER_", true)

    /**
     * Hiding adds the prefix once, and unhiding strips its eight characters, so "SPOILER_a.png"
     * gives "a.png" and a bare "SPOILER_" gives "attachment".
     */
    fun uploadName(name: String, hidden: Boolean): String = when {
        hidden && !attachment(name) -> "SPOILER_$name"
        hidden -> name
        attachment(name) -> name.substring(8).ifBlank { "attachment" }
        else -> name
    }
}
