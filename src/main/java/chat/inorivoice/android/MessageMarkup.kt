/*
 * Converts chat message text between three forms: Markdown source with mention spans, stored HTML,
 * and a reduced display HTML. toHtml swaps valid mentions for random tokens and parses with
 * CommonMark, strikethrough, a one-line "-# " subtext block and a "||" spoiler delimiter. It then
 * rewrites the tree and renders escaped HTML. editable walks stored HTML with Jsoup, rebuilds a
 * CommonMark tree and prints it as Markdown through a renderer that knows the custom nodes.
 * displayHtml maps stored HTML straight onto a small tag set, flattening quotes and lists into
 * prefixed paragraphs. The parser and both renderers share one extension list and the same custom
 * node types.
 */
package chat.inorivoice.android

import android.text.Html
import java.net.URI
import java.util.UUID
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.CustomBlock
import org.commonmark.node.CustomNode
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.Nodes
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.parser.InlineParser
import org.commonmark.parser.Parser
import org.commonmark.parser.SourceLine
import org.commonmark.parser.SourceLines
import org.commonmark.parser.block.AbstractBlockParser
import org.commonmark.parser.block.AbstractBlockParserFactory
import org.commonmark.parser.block.BlockContinue
import org.commonmark.parser.block.BlockStart
import org.commonmark.parser.block.MatchedBlockParser
import org.commonmark.parser.block.ParserState
import org.commonmark.parser.delimiter.DelimiterProcessor
import org.commonmark.parser.delimiter.DelimiterRun
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.HtmlRenderer
import org.commonmark.renderer.markdown.MarkdownNodeRendererContext
import org.commonmark.renderer.markdown.MarkdownNodeRendererFactory
import org.commonmark.renderer.markdown.MarkdownRenderer
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

object MessageMarkup {
    /**
     * requireTwoTildes leaves a single "~" as literal text. The list is shared by the parser and
     * both renderers, so strikethrough round-trips as "~~".
     */
    private val extensions = listOf(StrikethroughExtension.builder().requireTwoTildes(true).build())

    private val subtextFactory =
        object : AbstractBlockParserFactory() {
            override fun tryStart(
                state: ParserState,
                matched: MatchedBlockParser,
            ): BlockStart? {
                val index = state.nextNonSpaceIndex
                val line = state.line.content.toString()
                // Four or more columns of indent would make an indented code block, so only
                // shallower lines may start subtext. The content starts after the three-character
                // marker, so "-# note" yields inline content "note".
                if (state.indent < 4 && line.substring(index).startsWith("-# ")) {
                    return BlockStart.of(SubtextParser()).atIndex(index + 3)
                }
                return BlockStart.none()
            }
        }

    private val parser: Parser =
        Parser.builder()
            .extensions(extensions)
            .customBlockParserFactory(subtextFactory)
            .customDelimiterProcessor(
                object : DelimiterProcessor {
                    override fun getOpeningCharacter() = '|'

                    override fun getClosingCharacter() = '|'

                    override fun getMinLength() = 2

                    override fun process(
                        opening: DelimiterRun,
                        closing: DelimiterRun,
                    ): Int {
                        // Only runs of exactly two pipes on both sides form a spoiler. Returning 0
                        // tells the parser this pair doesn't match, so "|||x|||" is not turned
                        // into a spoiler here.
                        if (opening.length() != 2 || closing.length() != 2) return 0
                        val node = SpoilerNode()
                        // Nodes.between yields the siblings strictly between the two delimiter
                        // nodes. Appending moves them under the spoiler, which then takes their
                        // place right after the opener.
                        for (child in Nodes.between(opening.opener, closing.closer)) node.appendChild(child)
                        opening.opener.insertAfter(node)
                        // Consumes two characters from each run, which the parser then drops as
                        // delimiter text.
                        return 2
                    }
                },
            )
            .build()

    private val markdown: MarkdownRenderer =
        MarkdownRenderer.builder()
            .extensions(extensions)
            .nodeRendererFactory(
                object : MarkdownNodeRendererFactory {
                    // Marking '|' as special makes the Markdown renderer escape literal pipes in
                    // text, so they aren't read back as spoiler delimiters.
                    override fun getSpecialCharacters() = setOf('|')

                    override fun create(context: MarkdownNodeRendererContext): NodeRenderer =
                        object : NodeRenderer {
                            override fun getNodeTypes() = setOf(SpoilerNode::class.java, UnderlineNode::class.java, SubtextBlock::class.java)

                            override fun render(node: Node) {
                                if (node is SubtextBlock) {
                                    // writePrefix puts "-# " before the first line. pushPrefix
                                    // repeats it on any later line inside the block, such as after
                                    // a hard break, so every line reparses as subtext.
                                    context.writer.writePrefix("-# ")
                                    context.writer.pushPrefix("-# ")
                                    var child = node.firstChild
                                    while (child != null) {
                                        context.render(child)
                                        child = child.next
                                    }
                                    context.writer.popPrefix()
                                    // Ends the block so whatever follows begins on a fresh line
                                    // rather than continuing the subtext line.
                                    context.writer.block()
                                    return
                                }
                                // Spoiler and underline print their source delimiters around the
                                // children. "__" turns back into underline on reparse through the
                                // StrongEmphasis rewrite in toHtml.
                                val delimiter = if (node is UnderlineNode) "__" else "||"
                                context.writer.raw(delimiter)
                                var child = node.firstChild
                                while (child != null) {
                                    context.render(child)
                                    child = child.next
                                }
                                context.writer.raw(delimiter)
                            }
                        }
                },
            )
            .build()

    /**
     * Renders message Markdown to HTML. A mention becomes a MentionNode only if validTarget is
     * true and its label appears verbatim at start; otherwise it stays plain text. With typography
     * false, headings, subtext and underline are kept as visible Markdown markers inside neutral
     * tags.
     */
    fun toHtml(
        text: String,
        mentions: List<Mention>,
        typography: Boolean = true,
    ): String {
        // Mentions are swapped for unique tokens so the Markdown parser leaves them intact.
        val tokenPrefix = "INORIMENTION" + UUID.randomUUID().toString().replace("-", "")
        var parserSource = text
        val tokens = mutableMapOf<String, Mention>()
        var boundary = text.length
        // Working from the rightmost start keeps earlier offsets valid after each replacement, and
        // boundary skips any mention overlapping one already replaced. Example: "@ann" at 0 and 6
        // replaces index 6 first, then 0. A four-character mention at 4 would end at 8 > boundary
        // 6 and is skipped.
        for (mention in mentions.sortedByDescending { it.start }) {
            val end = mention.start + mention.label.length
            if (!mention.validTarget || mention.start < 0 || end > boundary || text.substring(mention.start, end) != mention.label) continue
            // The trailing "Z" ends the digit run, so token 1 ("…1Z") can never match inside token
            // 12 ("…12Z").
            val token = "$tokenPrefix${tokens.size}Z"
            tokens[token] = mention
            parserSource = parserSource.replaceRange(mention.start, end, token).toString()
            boundary = mention.start
        }
        val pattern = Regex(Regex.escape(tokenPrefix) + "[0-9]+Z")
        // The parser sees tokens, not labels, so Markdown characters inside a label can't open
        // emphasis or links.
        val document = parser.parse(parserSource)
        document.accept(
            object : AbstractVisitor() {
                override fun visit(strongEmphasis: StrongEmphasis) {
                    // Children are visited first so nested "__" is converted before this node's
                    // children are moved. Only the "__" form becomes underline; "**" stays strong
                    // emphasis.
                    visitChildren(strongEmphasis)
                    if (strongEmphasis.openingDelimiter != "__") return
                    val underline = UnderlineNode()
                    while (strongEmphasis.firstChild != null) underline.appendChild(strongEmphasis.firstChild)
                    strongEmphasis.insertBefore(underline)
                    strongEmphasis.unlink()
                }

                // Splits a literal around tokens. Example: "hi ⟨token0⟩!" becomes Text("hi "),
                // MentionNode, Text("!"), and the original node is then removed. A token missing
                // from the map stays literal text.
                override fun visit(text: Text) {
                    var cursor = 0
                    for (match in pattern.findAll(text.literal)) {
                        if (match.range.first > cursor) text.insertBefore(Text(text.literal.substring(cursor, match.range.first)))
                        text.insertBefore(tokens[match.value]?.let { MentionNode(it) } ?: Text(match.value))
                        cursor = match.range.last + 1
                    }
                    // With no match the cursor stays 0 and the original node is kept unchanged.
                    if (cursor == 0) return
                    if (cursor < text.literal.length) text.insertBefore(Text(text.literal.substring(cursor)))
                    text.unlink()
                }

                override fun visit(code: Code) {
                    // Code, raw HTML and link destinations hold strings, not child nodes, so their
                    // tokens are turned back into the mention's label text.
                    code.literal = restore(pattern, tokens, code.literal)
                }

                override fun visit(block: FencedCodeBlock) {
                    block.literal = restore(pattern, tokens, block.literal)
                }

                override fun visit(block: IndentedCodeBlock) {
                    block.literal = restore(pattern, tokens, block.literal)
                }

                override fun visit(inline: HtmlInline) {
                    inline.literal = restore(pattern, tokens, inline.literal)
                }

                override fun visit(block: HtmlBlock) {
                    block.literal = restore(pattern, tokens, block.literal)
                }

                override fun visit(link: Link) {
                    link.destination = restore(pattern, tokens, link.destination)
                    // Tokens in the link text are still children, so visiting them turns them into
                    // mention nodes.
                    visitChildren(link)
                }

                override fun visit(list: OrderedList) {
                    // Clamps the start to 1..999999, the same range listStart accepts when reading
                    // HTML back. A list written "0." therefore starts at 1.
                    list.markerStartNumber = (list.markerStartNumber ?: 1).coerceIn(1, 999999)
                    visitChildren(list)
                }
            },
        )
        val rendered =
            HtmlRenderer.builder()
                .extensions(extensions)
                .escapeHtml(true)
                .sanitizeUrls(true)
                .softbreak("<br>")
                .nodeRendererFactory {
                    object : NodeRenderer {
                        override fun getNodeTypes() =
                            setOf(
                                MentionNode::class.java,
                                Image::class.java,
                                SpoilerNode::class.java,
                                UnderlineNode::class.java,
                                SubtextBlock::class.java,
                            )

                        override fun render(node: Node) {
                            // Images never produce an img tag; only their alt text, gathered by
                            // plainText, is written through the escaping text writer.
                            if (node is MentionNode) it.writer.raw(node.mention.html())
                            else if (node is Image) it.writer.text(plainText(node))
                            else if (node is SubtextBlock) {
                                // Mirrors the <p><small> shape that appendBlock recognises when
                                // turning HTML back into subtext.
                                it.writer.raw("<p><small>")
                                var child = node.firstChild
                                while (child != null) {
                                    it.render(child)
                                    child = child.next
                                }
                                it.writer.raw("</small></p>")
                            } else if (node is UnderlineNode) {
                                it.writer.raw("<u>")
                                var child = node.firstChild
                                while (child != null) {
                                    it.render(child)
                                    child = child.next
                                }
                                it.writer.raw("</u>")
                            } else if (node is SpoilerNode) {
                                it.writer.raw("<span data-spoiler=\"true\">")
                                var child = node.firstChild
                                while (child != null) {
                                    it.render(child)
                                    child = child.next
                                }
                                it.writer.raw("</span>")
                            }
                        }
                    }
                }
                .build()
                .render(document)
                .trimEnd()
        // With typography on, the HTML is returned as the renderer produced it.
        if (typography) return rendered
        val body = Jsoup.parseBodyFragment(rendered).body()
        // Heading, subtext and underline tags get their Markdown markers back as text, then are
        // renamed to plain tags.
        body.select("h1,h2,h3,h4,h5,h6,small,u").forEach { element ->
            val tag = element.normalName()
            element.prependChild(
                TextNode(
                    when (tag) {
                        "h1" -> "# "
                        "h2" -> "## "
                        "h3" -> "### "
                        "h4" -> "#### "
                        "h5" -> "##### "
                        "h6" -> "###### "
                        "small" -> "-# "
                        else -> "__"
                    },
                ),
            )
            // Only underline needs a closing marker; the others are line prefixes. Example:
            // <h2>Hi</h2> becomes <p>## Hi</p>, and <u>x</u> becomes <span>__x__</span>.
            if (tag == "u") element.appendChild(TextNode("__"))
            element.tagName(if (tag.startsWith("h")) "p" else "span")
        }
        // Pretty printing is turned off so Jsoup adds no whitespace or line breaks between
        // elements.
        return body.ownerDocument()!!.apply { outputSettings().prettyPrint(false) }.body().html()
    }

    /**
     * Carries the mention so the HTML renderer can write its markup and plainText can use its
     * label.
     */
    class MentionNode(val mention: Mention) : CustomNode()

    class UnderlineNode : CustomNode()

    class SubtextBlock : CustomBlock()

    /**
     * Holds one line only: tryContinue never continues, so each "-# " line is its own block. The
     * collected line is inline-parsed into the SubtextBlock once block parsing is done.
     */
    private class SubtextParser : AbstractBlockParser() {
        private val node = SubtextBlock()
        private val lines = SourceLines.empty()

        override fun getBlock() = node

        override fun tryContinue(state: ParserState) = BlockContinue.none()

        override fun addLine(line: SourceLine) = lines.addLine(line)

        override fun parseInlines(inlineParser: InlineParser) = inlineParser.parse(lines, node)
    }

    class SpoilerNode : CustomNode()

    /**
     * Replaces each token in a string with its mention's label, leaving unknown matches unchanged.
     */
    private fun restore(
        pattern: Regex,
        tokens: Map<String, Mention>,
        text: String,
    ) = pattern.replace(text) { tokens[it.value]?.label ?: it.value }

    /**
     * Concatenates the subtree's text depth-first, using the label for mentions. Leaves other than
     * Text, such as inline code or line breaks, add nothing.
     */
    private fun plainText(node: Node): String {
        if (node is Text) return node.literal
        if (node is MentionNode) return node.mention.label
        val text = StringBuilder()
        var child = node.firstChild
        while (child != null) {
            text.append(plainText(child))
            child = child.next
        }
        return text.toString()
    }

    private fun escape(value: String) = Html.escapeHtml(value)

    /**
     * Elements treated as blocks by both editable and displayHtml; every other tag is handled
     * inline.
     */
    private val blockTags = setOf("p", "div", "ul", "ol", "li", "blockquote", "pre", "h1", "h2", "h3", "h4", "h5", "h6")

    private fun safeLink(value: String) =
        runCatching { URI(value).scheme?.lowercase() in setOf("http", "https", "mailto") }.getOrDefault(false)

    /**
     * Accepts 1 to 999999 with no leading zero; anything else, including a missing attribute,
     * yields 1. For example "007" gives 1.
     */
    private fun listStart(value: String) = value.takeIf { it.matches(Regex("[1-9][0-9]{0,5}")) }?.toInt() ?: 1

    /**
     * Turns stored HTML back into Markdown source for editing, using the custom Markdown renderer
     * for subtext, spoiler and underline.
     */
    fun editable(html: String): String {
        val source = Jsoup.parseBodyFragment(html).body()
        val document = org.commonmark.node.Document()
        appendBlocks(source, document)
        return markdown.render(document).trimEnd()
    }

    private fun appendBlocks(source: Element, target: Node) {
        // Consecutive inline nodes between block elements are collected into one Paragraph, and a
        // block element ends it. Whitespace-only text is skipped so the gaps between blocks don't
        // create empty paragraphs.
        var paragraph: Paragraph? = null
        for (child in source.childNodes()) {
            if (child is Element && child.normalName() in blockTags) {
                appendBlock(child, target)
                paragraph = null
            } else {
                if (child is TextNode && child.wholeText.isBlank()) continue
                if (paragraph == null) {
                    paragraph = Paragraph()
                    target.appendChild(paragraph)
                }
                appendInline(child, paragraph)
            }
        }
    }

    private fun appendBlock(source: Element, target: Node) {
        when (source.normalName()) {
            "h1", "h2", "h3" ->
                Heading().also {
                    // The level comes from the tag's digit. h4–h6 are block tags but fall to the
                    // paragraph branch below.
                    it.level = source.normalName().last().digitToInt()
                    target.appendChild(it)
                    source.childNodes().forEach { child -> appendInline(child, it) }
                }
            "blockquote" ->
                BlockQuote().also {
                    target.appendChild(it)
                    appendBlocks(source, it)
                }
            "pre" ->
                FencedCodeBlock().also {
                    // Uses the inner code element's text when there is one, otherwise the pre's
                    // own text.
                    val code = source.selectFirst("code") ?: source
                    val literal = code.wholeText()
                    // Ensures the literal ends with a newline, the same form the parser produces
                    // for fenced code.
                    it.literal = if (literal.endsWith('\n')) literal else "$literal\n"
                    target.appendChild(it)
                }
            "ol", "ul" -> {
                // Ordered lists use "." and the start attribute filtered by listStart; bullet
                // lists always use "-".
                val list = if (source.normalName() == "ol") OrderedList().apply { markerStartNumber = listStart(source.attr("start")); markerDelimiter = "." } else BulletList().apply { marker = "-" }
                // A tight list prints its items on adjacent lines with no blank lines between
                // them.
                list.isTight = true
                target.appendChild(list)
                source.children().filter { it.normalName() == "li" }.forEach {
                    val item = ListItem()
                    list.appendChild(item)
                    // Each item is filled through appendBlocks, so nested lists and paragraphs
                    // inside an li become child blocks.
                    appendBlocks(it, item)
                }
            }
            else -> {
                val smallChild = source.childNodes().singleOrNull() as? Element
                // A p whose only child node is a small element becomes subtext. Any extra text or
                // whitespace beside the small makes it an ordinary paragraph.
                if (source.normalName() == "p" && smallChild?.normalName() == "small") {
                    val subtext = SubtextBlock()
                    target.appendChild(subtext)
                    smallChild.childNodes().forEach { appendInline(it, subtext) }
                    return
                }
                val paragraph = Paragraph()
                target.appendChild(paragraph)
                source.childNodes().forEach { appendInline(it, paragraph) }
            }
        }
    }

    private fun appendInline(
        source: org.jsoup.nodes.Node,
        target: Node,
    ) {
        if (source is TextNode) target.appendChild(Text(source.wholeText))
        if (source !is Element) return
        val tag = source.normalName()
        // These elements are dropped together with all their content.
        if (tag in setOf("script", "style", "iframe", "object")) return
        if (tag == "br") {
            target.appendChild(HardLineBreak())
            return
        }
        if (tag == "code") {
            target.appendChild(Code(source.wholeText()))
            return
        }
        if (tag == "img") {
            // An image turns into its alt text only; an empty or missing alt adds an empty Text
            // node.
            target.appendChild(Text(source.attr("alt")))
            return
        }
        // Tags with no Markdown form, links failing safeLink, and spans without a spoiler flag
        // resolve to target itself. Their children are then appended straight into the parent,
        // which flattens the tag away.
        val node: Node =
            when (tag) {
                "strong", "b" -> StrongEmphasis()
                "u" -> UnderlineNode()
                "i", "em" -> Emphasis()
                "s", "del" -> Strikethrough("~~")
                "a" -> if (safeLink(source.attr("href"))) Link(source.attr("href"), null) else target
                "span" -> if (source.attr("data-spoiler").equals("true", ignoreCase = true)) SpoilerNode() else target
                else -> target
            }
        if (node !== target) target.appendChild(node)
        source.childNodes().forEach { appendInline(it, node) }
    }

    /**
     * Maps stored HTML onto a small tag set, escaping all text on the way. Quotes become "│ "
     * prefixes and lists become indented paragraphs. Mention and channel spans turn into
     * inori-mention: and inori-channel: links only when profileMentions is set or channelName is
     * supplied.
     */
    fun displayHtml(
        html: String,
        profileMentions: Boolean = false,
        channelName: ((Int) -> String?)? = null,
        unknownChannel: String = "Unknown Channel",
    ): String {
        val body = Jsoup.parseBodyFragment(html).body()
        // list is the nesting depth of lists, used for indentation; quote is the blockquote depth,
        // used for the bar prefix.
        fun render(
            node: org.jsoup.nodes.Node,
            list: Int = 0,
            quote: Int = 0,
        ): String {
            if (node is TextNode) return escape(node.wholeText)
            if (node !is Element) return ""
            val tag = node.normalName()
            val prefix = "│ ".repeat(quote)
            fun children() =
                node.childNodes().joinToString("") { render(it, list, quote) }
            return when (tag) {
                "script", "style", "iframe", "object" -> ""
                "br" -> "<br>"
                "span" -> {
                    val channelId = node.attr("data-type") == "channel-reference"
                    val value = node.attr("data-channel-id").toIntOrNull()
                    if (channelId && channelName != null) {
                        // Ids of zero or less, or ones that don't parse, skip the lookup and show
                        // unknownChannel.
                        val name = value?.takeIf { it > 0 }?.let { channelName(it) }
                        val label = escape("#" + (name ?: unknownChannel))
                        // A link is added only when the name was resolved and the span isn't
                        // already inside an a, which avoids nesting anchors.
                        if (name != null && node.closest("a") == null) "<a href=\"inori-channel:$value\">$label</a>" else label
                    } else if (profileMentions && node.attr("data-type") == "mention") {
                        when (node.attr("data-mention-kind")) {
                            "here", "role", "everyone" -> "<b>${escape(node.wholeText())}</b>"
                            "", "user" -> {
                                val userId = node.attr("data-user-id").toIntOrNull()
                                // Returning children() keeps the mention's inner text with no link
                                // when the id is unusable, the span sits inside a link, or it has
                                // no visible text.
                                if (userId == null || userId <= 0 || node.closest("a") != null || node.wholeText().isBlank()) return children()
                                "<b><a href=\"inori-mention:$userId\">${escape(node.wholeText())}</a></b>"
                            }
                            else -> children()
                        }
                    } else {
                        children()
                    }
                }
                "a" -> {
                    val href = node.attr("href")
                    // Only http, https and mailto links, or inori-spoiler: followed by digits,
                    // keep their anchor; any other href keeps just its content.
                    if (!safeLink(href) && !Regex("inori-spoiler:[0-9]+").matches(href)) children() else "<a href=\"${escape(href)}\">${children()}</a>"
                }
                "strong", "b" -> "<b>${children()}</b>"
                "u" -> "<u>${children()}</u>"
                "em", "i" -> "<i>${children()}</i>"
                "s", "del" -> "<s>${children()}</s>"
                "small" -> "<small>${children()}</small>"
                "code" -> "<tt>${escape(node.wholeText())}</tt>"
                "pre" -> "<p><tt>${escape((node.selectFirst("code") ?: node).wholeText()).replace(" ", "&#160;").replace("&#10;", "<br>")}</tt></p>"
                "img" -> escape(node.attr("alt"))
                "blockquote" ->
                    node.childNodes().filterNot { it is TextNode && it.wholeText.isBlank() }.joinToString("") {
                        // Nested blocks are rendered one quote level deeper. Loose inline content
                        // gets its own paragraph with one more bar than the current prefix, and is
                        // rendered at depth 0 so no second prefix is added inside it.
                        if (it is Element && it.normalName() in blockTags) {
                            render(it, list, quote + 1)
                        } else {
                            "<p>│ ${prefix}${render(it, list, 0)}</p>"
                        }
                    }
                "ul", "ol" -> {
                    // Each li becomes one paragraph: two non-breaking spaces per list level, the
                    // quote prefix, then the marker. Ordered markers count up from the start
                    // attribute.
                    node.children().filter { it.normalName() == "li" }.mapIndexed { index, item ->
                        val marker = if (tag == "ol") "${listStart(node.attr("start")) + index}. " else "• "
                        val html = StringBuilder()
                        html.append("<p>").append("&#160;&#160;".repeat(list)).append(prefix).append(marker)
                        var open = true
                        item.childNodes().forEach { child ->
                            if (child is Element && child.normalName() in setOf("ul", "ol")) {
                                if (open) {
                                    // A nested list closes the item's paragraph first, because its
                                    // own items are separate paragraphs.
                                    html.append("</p>")
                                    open = false
                                }
                                html.append(render(child, list + 1, quote))
                            } else {
                                if (!open) {
                                    // Text after a nested list reopens a paragraph indented one
                                    // level deeper, aligned under the item's text.
                                    html.append("<p>").append("&#160;&#160;".repeat(list + 1)).append(prefix)
                                    open = true
                                }
                                // A p inside an item is unwrapped so its content stays on the
                                // marker's line.
                                if (child is Element && child.normalName() == "p") child.childNodes().forEach { html.append(render(it, list, quote)) } else html.append(render(child, list, quote))
                            }
                        }
                        if (open) html.append("</p>")
                        html.toString()
                    }.joinToString("").replace("</p><p>", "<br>")
                }
                "p", "div" -> "<p>${prefix}${children()}</p>"
                "h1", "h2", "h3" -> "<$tag>${prefix}${children()}</$tag>"
                "h4", "h5", "h6" -> "<p>${prefix}${children()}</p>"
                else -> children()
            }
        }
        // Starting at body, which is not a listed tag, just concatenates the rendering of its
        // children.
        return render(body)
    }
}
