/*
 * Turns app URLs into a channel id or a channel-and-message target, and hosts the Compose side
 * that dispatches a pending message link and reports its failure. Both parsers require a root
 * path, no user info, and exactly one positive decimal id per parameter. MessageLinkHost reads
 * pending and failure state from the model's messageLinks and shows a failure only while it still
 * matches the current account generation and navigation revision.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import okhttp3.HttpUrl

internal fun parseChannelLink(url: HttpUrl): Int? {
    // A channel link must have exactly one query parameter in total, so "?channel=5&x=1" yields
    // null.
    val valid =
        url.encodedPath == "/" &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.fragment == null &&
            url.querySize == 1
    return url.takeIf { valid }?.queryParameterValues("channel")
        ?.singleOrNull()
        ?.takeIf { Regex("[1-9][0-9]*").matches(it) }
        ?.toIntOrNull()
}

fun parseMessageLink(url: HttpUrl): MessageLinkTarget? {
    if (
        url.encodedPath != "/" ||
        url.username.isNotEmpty() ||
        url.password.isNotEmpty() ||
        url.queryParameterNames.any {
            // Any of these names rules the URL out as a message link, even when channel and
            // message are valid. Other extra parameters and a fragment are allowed here, unlike in
            // channel links.
            it in setOf("event", "voice", "invite", "friendInvite")
        }
    ) return null
    fun singleId(name: String): Int? =
        url.queryParameterValues(name)
            .singleOrNull()
            ?.takeIf { Regex("[1-9][0-9]*").matches(it) }
            ?.toIntOrNull()
    // A missing or repeated channel or message returns null from the whole function.
    return MessageLinkTarget(
        singleId("channel") ?: return null,
        singleId("message") ?: return null,
    )
}

@Composable
fun MessageLinkHost(m: InoriModel) {
    m.messageLinks.pending?.let { pending ->
        LaunchedEffect(pending, m.loggedIn, m.starting) {
            m.messageLinks.dispatch(m, pending)
        }
    }
    m.messageLinks.failure?.let { failure ->
        // Failures left over from another account or navigation state are dropped silently.
        val currentFailure = m.loggedIn && failure.request.account == m.accountGeneration &&
            failure.request.navigation == m.navigationRevision
        // A stale failure is dismissed inside an effect, not during composition itself.
        if (!currentFailure) LaunchedEffect(failure) { m.messageLinks.dismiss(failure) }
        else FixedSurfaceDialog({ m.messageLinks.dismiss(failure) }) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(m.t("无法打开链接", "Could not open link"), style = MaterialTheme.typography.titleLarge)
                Text(
                    when (failure.code) {
                        "NOT_FOUND" -> m.t("链接内容已删除或不可见。", "The linked content was deleted or is unavailable.")
                        "FORBIDDEN", "UNAUTHORIZED" -> m.t("你无权访问此链接的内容。", "You do not have access to this link's content.")
                        "BAD_REQUEST" -> m.t("此链接无效。", "This link is invalid.")
                        else -> m.t("暂时无法打开，请重试。", "Could not open the link right now. Try again.")
                    },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ m.messageLinks.dismiss(failure) }) {
                        Text(m.t("关闭", "Close"))
                    }
                    // Retry appears only when the failure is marked retryable.
                    if (failure.retryable) Button({ m.messageLinks.retry(m, failure) }) {
                        Text(m.t("重试", "Retry"))
                    }
                }
            }
        }
    }
}
