/*
 * Renders chat message HTML with hidden spoilers, code blocks that can be collapsed and copied,
 * and tappable links, plus a placeholder that hides spoiler attachments until tapped.
 * SpoilerMessage replaces each unrevealed spoiler with an inori-spoiler link, then splits the
 * result into top-level pre blocks and runs of other HTML. Each HTML run is drawn through
 * fromHtml, then withMessageHeadingSizes, then withMessageParagraphs. Revealed spoilers, copy and
 * error flags, and per-block expansion are Compose state remembered against the value from
 * rememberMessageCollectionSurface. Every click handler first checks surface.current(), and
 * heading resizing must run before paragraph styling because the latter looks for the reduced
 * sizes.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

// Leading bullet or numbered-list marker of a paragraph.
private val listPrefix = Regex("^[\u00a0 ]*(?:\u2022|[0-9]+\\.) ")

/**
 * Shrinks two heading sizes while keeping each span's range and tag: a SpanStyle of 1.4em becomes
 * 1.25em, and one of 1.3em becomes 1.1em. Every other annotation passes through unchanged,
 * including paragraph styles and SpanStyles of other sizes such as 1.5em.
 */
internal fun AnnotatedString.withMessageHeadingSizes(): AnnotatedString = mapAnnotations { range ->
    val style = range.item as? SpanStyle ?: return@mapAnnotations range
    val fontSize = when (style.fontSize) {
        1.4.em -> 1.25.em
        1.3.em -> 1.1.em
        else -> return@mapAnnotations range
    }
    AnnotatedString.Range(style.copy(fontSize = fontSize), range.start, range.end, range.tag)
}

/**
 * Adds at most one ParagraphStyle per non-empty line, walking the text split on '\n' while
 * paragraphStart tracks each line's offset. Example: in "ab\n\n• x" the lines cover 0..2, 3..3
 * (empty, skipped) and 4..7. A line fully covered by a heading span gets extra line height.
 * Otherwise, a line starting with a list marker gets a hanging indent, and any other line gets
 * nothing.
 */
internal fun AnnotatedString.withMessageParagraphs(messageFontSize: Float): AnnotatedString {
    val builder = AnnotatedString.Builder(this)
    var paragraphStart = 0
    text.split('\n').forEach { part ->
        val paragraphEnd = paragraphStart + part.length
        // Empty lines get no style, so consecutive newlines never produce zero-width paragraph
        // ranges.
        if (paragraphEnd > paragraphStart) {
            // Last heading span that covers the whole paragraph.
            val heading = spanStyles.asReversed()
                .firstOrNull { range ->
                    range.start <= paragraphStart &&
                        range.end >= paragraphEnd &&
                        range.item.fontSize in setOf(1.5.em, 1.25.em, 1.1.em)
                }
            // listPrefix matches only at the line's start. It allows leading spaces or no-break
            // spaces before the marker and requires a space after it, and all of that counts
            // toward the marker's length.
            val listMarker = listPrefix.find(part)
            // A heading takes precedence over a list marker. Line height scales with the heading's
            // em size: a 1.25em heading at messageFontSize 16 gets 1.25 * 16 * 1.35 = 27sp.
            val paragraphStyle = if (heading != null) {
                ParagraphStyle(
                    lineHeight = (heading.item.fontSize.value * messageFontSize * 1.35f).sp
                )
            } else if (listMarker != null) {
                // Continuation lines are indented by roughly the marker's width while the first
                // line stays at 0. For example, "1. " has length 3, so at messageFontSize 16
                // restLine is 3 * 16 * 0.52 = 24.96sp.
                ParagraphStyle(
                    textIndent = TextIndent(
                        firstLine = 0.sp,
                        restLine = (listMarker.value.length * messageFontSize * 0.52f).sp
                    )
                )
            } else {
                null
            }
            if (paragraphStyle != null) {
                // The range runs one character past the line so it includes the newline and covers
                // the whole paragraph. minOf keeps the last line, which has no trailing newline,
                // within length.
                builder.addStyle(paragraphStyle, paragraphStart, minOf(paragraphEnd + 1, length))
            }
        }
        // Skips the '\n' separator; split yields one more part than there are separators, so these
        // offsets stay aligned with text.
        paragraphStart = paragraphEnd + 1
    }
    return builder.toAnnotatedString()
}

/**
 * Shows message HTML with spoilers hidden until tapped, and code blocks shown in their own
 * scrollable surfaces with copy and expand buttons. Taps on links, mentions and channels are
 * routed to the model, and any failure notices appear below the message.
 */
@Composable
fun SpoilerMessage(m: InoriModel, id: Int, html: String, modifier: Modifier = Modifier) {
    val surface = rememberMessageCollectionSurface(
        m,
        Triple(m.channel, m.thread?.id(), id to html)
    )
    // Holds the indexes of revealed spoilers. Like the flags below, it is remembered with surface
    // as its key, so a new surface value resets them all.
    val revealed = remember(surface) { mutableStateOf(emptySet<Int>()) }
    val openLink = LocalUriHandler.current
    val context = LocalContext.current
    // Index of the code block whose copy last succeeded; only that block's button shows the copied
    // label.
    val copiedBlock = remember(surface) { mutableStateOf<Int?>(null) }
    val copyFailed = remember(surface) { mutableStateOf(false) }
    val linkFailed = remember(surface) { mutableStateOf(false) }
    val userUnavailable = remember(surface) { mutableStateOf(false) }
    val channelUnavailable = remember(surface) { mutableStateOf(false) }

    // Copy button shared by top-level and nested code blocks; clicks do nothing unless
    // surface.current() is true.
    @Composable
    fun CopyCode(index: Int, code: String) {
        TextButton(
            onClick = {
                if (surface.current()) {
                    // copiedBlock is set inside runCatching only after setPrimaryClip returns. A
                    // throwing clipboard call therefore keeps the previous label and raises
                    // copyFailed, and a later success clears it.
                    val result = runCatching {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("Inori code", code)
                        )
                        copiedBlock.value = index
                    }
                    copyFailed.value = result.isFailure
                }
            }
        ) {
            Text(
                m.t(
                    if (copiedBlock.value == index) "代码已复制" else "复制代码",
                    if (copiedBlock.value == index) "Code copied" else "Copy code"
                )
            )
        }
    }

    // Once revealed, a spoiler is kept as its source; otherwise it becomes an inori-spoiler link
    // carrying its index, which the link listener adds to revealed. A change to revealed changes
    // renderedSource, which re-keys segments.
    val renderedSource = MessageSpoilers.transform(html) { index, source ->
        if (index in revealed.value) {
            source
        } else {
            "<a href=\"inori-spoiler:$index\">${m.t("[剧透 · 点击查看]", "[Spoiler · reveal]")}</a>"
        }
    }
    // Splits the body into (html, code, language) triples. Each run of non-pre top-level nodes
    // becomes (html, null, ""), and each top-level pre becomes ("", its text, language). For
    // example, "<p>a</p><pre>x</pre><p>b</p>" yields three parts in that order, while pre elements
    // nested in other elements stay inside the HTML runs.
    val segments = remember(renderedSource) {
        val document = Jsoup.parseBodyFragment(renderedSource)
        // With pretty-printing off, the outerHtml calls below keep the source's whitespace when
        // runs are rebuilt.
        document.outputSettings().prettyPrint(false)
        val body = document.body()
        val parts = mutableListOf<Triple<String, String?, String>>()
        val pending = StringBuilder()
        // Emits the buffered HTML as one part. It is called before each pre and once at the end,
        // so order is kept and no empty parts are added.
        fun flush() {
            if (pending.isNotEmpty()) {
                parts += Triple(pending.toString(), null, "")
                pending.clear()
            }
        }
        body.childNodes().forEach { node ->
            val element = node as? Element
            if (element != null && element.normalName() == "pre") {
                flush()
                // Prefers the inner code element and falls back to the pre itself. The language is
                // taken from the first class starting with language-, minus that prefix and cut to
                // 32 characters, or is empty if there is no such class.
                var code = element.selectFirst("code") ?: element
                val language = code.classNames()
                    .firstOrNull { it.startsWith("language-") }
                    ?.removePrefix("language-")
                    .orEmpty()
                    .take(32)
                // Keep raw whitespace so the copied block is identical to the
                // sender's code; Jsoup's HTML pretty-printing stays disabled.
                parts += Triple("", code.wholeText(), language)
            } else {
                // outerHtml serialises the node back to HTML, so the run can be handed to fromHtml
                // later.
                pending.append(node.outerHtml())
            }
        }
        flush()
        parts
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        // Counts code blocks across all segments, used to tell copy buttons apart.
        var codeIndex = 0
        // The language part is not used here. codeIndex is recounted in the same order on every
        // composition, so each block keeps its index while segments are unchanged.
        segments.forEach { (text, code, _) ->
            if (code != null) {
                val index = codeIndex
                // Expansion state is keyed on the block's index and text as well as surface.
                val expanded = remember(surface, index, code) { mutableStateOf(false) }
                val horizontalScroll = rememberScrollState()
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (!expanded.value) {
                                        // Collapsed blocks are capped at 220dp and scroll
                                        // vertically inside that height, while expanded blocks
                                        // take their full height. Both modes scroll horizontally,
                                        // so long lines do not wrap.
                                        Modifier.heightIn(max = 220.dp)
                                            .verticalScroll(rememberScrollState())
                                    } else {
                                        Modifier
                                    }
                                )
                                .horizontalScroll(horizontalScroll)
                        ) {
                            SelectionContainer {
                                Text(
                                    text = code,
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = (m.messageFontSize - 1f).sp,
                                    lineHeight = ((m.messageFontSize - 1f) * 1.35f).sp
                                )
                            }
                        }
                        // The toggle appears only for long blocks, meaning more than 12 lines or
                        // more than 700 characters. For example, a 5-line block of 800 characters
                        // still gets one.
                        if (code.lines().size > 12 || code.length > 700) {
                            TextButton(
                                onClick = {
                                    if (surface.current()) expanded.value = !expanded.value
                                }
                            ) {
                                Text(
                                    m.t(
                                        if (expanded.value) "收起代码" else "展开代码",
                                        if (expanded.value) "Collapse code" else "Expand code"
                                    )
                                )
                            }
                        }
                        CopyCode(index, code)
                    }
                }
                codeIndex = index + 1
            } else {
                val unknownChannel = m.t("未知频道", "Unknown Channel")
                // Markup is cached per run and rebuilt when the text, the model's channels,
                // communities, users, poll access revision, or the unknown-channel label change.
                val markup = remember(
                    text,
                    m.channels,
                    m.communities,
                    m.pollAccessRevision,
                    m.users,
                    unknownChannel
                ) {
                    MessageMarkup.displayHtml(
                        text,
                        true,
                        { channelId ->
                            m.referencedChannel(channelId.toInt())?.s("name")
                        },
                        unknownChannel
                    )
                }
                Text(
                    AnnotatedString.fromHtml(
                        markup,
                        linkStyles = TextLinkStyles(
                            style = SpanStyle(
                                color = MaterialTheme.colorScheme.primary,
                                background = MaterialTheme.colorScheme.surfaceVariant
                            )
                        ),
                        linkInteractionListener = LinkInteractionListener { annotation ->
                            val url = (annotation as? LinkAnnotation.Url)?.url.orEmpty()
                            // Clicks are dropped unless surface.current() is true. Past that
                            // check, all three error notices are cleared, so only the latest
                            // click's outcome shows.
                            if (!surface.current()) return@LinkInteractionListener
                            linkFailed.value = false
                            userUnavailable.value = false
                            channelUnavailable.value = false
                            if (url.startsWith("inori-spoiler:")) {
                                // The index is whatever follows the first ':'; a non-numeric tail
                                // is ignored. Adding it to the set recomposes with that spoiler's
                                // source shown.
                                url.substringAfter(':').toIntOrNull()?.let { revealed.value = revealed.value + it }
                                return@LinkInteractionListener
                            }
                            if (url.startsWith("inori-mention:")) {
                                // Mention links act only while m.messages still holds a message
                                // with this id and exactly this html as content; otherwise the
                                // click does nothing.
                                if (m.messages.any { message ->
                                        message.id() == id &&
                                            message.s("content") == html
                                    }
                                ) {
                                    val targetId =
                                        url.substringAfter(':').toIntOrNull()
                                    val mentionedUser = m.users.firstOrNull { candidate ->
                                        targetId != null && candidate.id() == targetId
                                    }
                                    // A missing user or a non-numeric id leaves mentionedUser
                                    // null, which shows the unavailable notice.
                                    if (mentionedUser == null) {
                                        userUnavailable.value = true
                                    } else {
                                        m.selectedUser = mentionedUser
                                    }
                                }
                                return@LinkInteractionListener
                            }
                            if (url.startsWith("inori-channel:")) {
                                // Uses the same check as mentions: the channel link acts only
                                // while this exact message is still listed.
                                if (m.messages.any { message ->
                                        message.id() == id &&
                                            message.s("content") == html
                                    }
                                ) {
                                    val channelId = url.substringAfter(':').toIntOrNull()
                                    // The notice shows unless openChannelReference returns true. A
                                    // non-numeric id skips that call and also shows the notice.
                                    channelUnavailable.value = channelId?.takeIf(m::canViewMessageChannel)?.let(m::openChannelReference) == null
                                }
                                return@LinkInteractionListener
                            }
                            // Any other link goes to openNavigationLink first and reaches openUri
                            // only when that returns false. An exception from either call sets
                            // linkFailed.
                            val result = runCatching {
                                if (!openNavigationLink(m, url)) openLink.openUri(url)
                            }
                            linkFailed.value = result.isFailure
                        }
                    ).let { annotated ->
                        val visible = annotated.text.trimEnd()
                        annotated.withMessageHeadingSizes()
                            .subSequence(0, visible.length)
                            .withMessageParagraphs(m.messageFontSize)
                    },
                    fontSize = m.messageFontSize.sp,
                    lineHeight = (m.messageFontSize * 1.45f).sp
                )
                // pre blocks nested in this HTML run are drawn inline by the Text above. Their
                // copy buttons are added here, after the run, numbered on from codeIndex.
                val nestedCodes = remember(text) {
                    Jsoup.parseBodyFragment(text).select("pre").map { block ->
                        (block.selectFirst("code") ?: block).wholeText()
                    }
                }
                nestedCodes.forEach { nestedCode ->
                    CopyCode(codeIndex, nestedCode)
                    codeIndex++
                }
            }
        }
        // Error notices are drawn after all segments, one per raised flag, in this fixed order.
        if (linkFailed.value) {
            Text(
                m.t("无法打开链接，请检查是否安装了相应应用后重试。", "Could not open this link. Check that an appropriate app is installed, then retry."),
                color = MaterialTheme.colorScheme.error
            )
        }
        if (userUnavailable.value) {
            Text(
                m.t("该用户资料已不可用。", "This user profile is unavailable."),
                color = MaterialTheme.colorScheme.error
            )
        }
        if (channelUnavailable.value) {
            Text(
                m.t("该频道已不可用", "This channel is no longer available"),
                color = MaterialTheme.colorScheme.error
            )
        }
        if (copyFailed.value) {
            Text(m.t("无法复制代码，请重试。", "Could not copy code. Try again."), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Hides an attachment behind a tappable placeholder while enabled is true. Once revealed is true,
 * or whenever enabled is false, content is drawn directly instead. revealed is remembered against
 * surface, whose inputs include identity and enabled.
 */
@Composable
fun SpoilerAttachment(
    m: InoriModel,
    identity: String,
    enabled: Boolean,
    content: @Composable () -> Unit
) {
    val surface = rememberMessageCollectionSurface(
        m,
        Triple(m.channel, m.thread?.id(), identity to enabled)
    )
    val revealed = remember(surface) { mutableStateOf(false) }
    if (!enabled || revealed.value) {
        content()
        return
    }
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        // The placeholder fills the width and is at least 72dp tall. A click reveals the content
        // only if surface.current() is true.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .clickable(role = Role.Button) {
                    if (surface.current()) revealed.value = true
                }
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                m.t("剧透附件 · 点击查看", "Spoiler attachment · reveal")
            )
        }
    }
}
