/*
 * Shows a fixed confirmation dialog that lists the composer's formatting markers as monospace
 * samples, with each label passed to m.t in both Chinese and English. The dialog holds a
 * collection surface keyed on the current channel and thread id. Both the outside dismiss and the
 * button send close through surface.dismiss.
 */
package chat.inorivoice.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/** Composer help explaining how formatting markers are written. */
@Composable
internal fun MessageFormattingHelp(m: InoriModel, close: () -> Unit) {
    // The target pairs the channel with the thread id, which is null when m.thread is null.
    // Opening or leaving a thread, or switching channel, therefore replaces the surface while the
    // dialog is shown.
    val surface = rememberMessageCollectionSurface(
        m,
        m.channel to m.thread?.id()
    )
    FixedConfirmationDialog(
        title = m.t("文字格式", "Text formatting"),
        onDismissRequest = { surface.dismiss(close) },
        actions = {
            TextButton(onClick = { surface.dismiss(close) }) {
                Text(m.t("知道了", "Got it"))
            }
        }
    ) {
        Text(m.t(
            "直接在消息中输入这些符号。编辑消息时会保留格式。",
            "Type these markers in your message. Formatting is kept when you edit."
        ))
        Text(
            "**${m.t("粗体", "bold")}**  *${m.t("斜体", "italic")}*  ~~${m.t("删除线", "strike")}~~",
            fontFamily = FontFamily.Monospace
        )
        Text(
            "__${m.t("下划线", "underline")}__",
            fontFamily = FontFamily.Monospace
        )
        Text(
            "[${m.t("链接文字", "link text")}](https://example.com)",
            fontFamily = FontFamily.Monospace
        )
        // The three headings are one Text joined with newlines, so they appear as three lines
        // ordered from one to three hash marks.
        Text(
            "# ${m.t("一级标题", "Heading 1")}\n" +
                "## ${m.t("二级标题", "Heading 2")}\n" +
                "### ${m.t("三级标题", "Heading 3")}",
            fontFamily = FontFamily.Monospace
        )
        Text(
            "-# ${m.t("小字说明", "Small note")}",
            fontFamily = FontFamily.Monospace
        )
        Text(
            m.t(
                "标题和小字的符号要放在每行开头，并在符号后加一个空格。",
                "Start each heading or small-text line with its marker followed by a space."
            ),
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "- ${m.t("列表项", "List item")}\n" +
                "1. ${m.t("编号项", "Numbered item")}\n" +
                "> ${m.t("引用", "Quote")}",
            fontFamily = FontFamily.Monospace
        )
        // Inline code and a fenced block share one Text, and the fence markers sit on their own
        // lines around the block label.
        Text(
            "`${m.t("代码", "code")}`\n```\n" +
                "${m.t("多行代码", "Code block")}\n```",
            fontFamily = FontFamily.Monospace
        )
        Text(
            "||${m.t("剧透内容", "spoiler")}||",
            fontFamily = FontFamily.Monospace
        )
        // Hiding text is described as an Attach menu action, in addition to the typed spoiler
        // marker shown above.
        Text(m.t(
            "选中文字后，打开附件菜单并选择隐藏选中文字。没有选区时可插入隐藏内容。代码内不适用。",
            "Select text, then open Attach and choose Hide selected text. With no selection, insert hidden text. This action is unavailable inside code."
        ))
        Text(m.t(
            "代码中的提及与剧透符号仅按文字显示。",
            "Mention and spoiler markers inside code stay literal."
        ), style = MaterialTheme.typography.bodySmall)
    }
}
