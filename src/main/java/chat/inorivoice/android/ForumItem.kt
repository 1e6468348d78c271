/*
 * Renders one forum entry of a lazy list as a clickable rounded card. The item at the given index
 * must be a JSONObject, or the cast throws. A title and body are built from its forumTitle and
 * content fields and passed to forumCardContent. A click opens the post's thread through
 * openPostThread.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

class ForumItem(
    private val items: List<Any?>,
    private val surface: MessageCollectionSurface,
    private val model: InoriModel,
    private val forum: Int
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(isOther: LazyItemScope, value: Int) {
        val item = items[value] as JSONObject
        var content = plain(item.s("content")).trim().toString()
        // Example: with a blank forumTitle and content that reads "Hi\nthere", the title is "Hi",
        // and the branch below leaves the body as "there".
        val title = item.s("forumTitle").trim().ifEmpty { content.substringBefore('\n') }
        // When the body equals the title, whether it comes from forumTitle or from single-line
        // content, the body is cleared so the text is not shown twice.
        if (content == title) {
            content = ""
        } else if (item.s("forumTitle").isBlank()) {
            // Without a forum title the first line serves as the title, so it is dropped from the body
            content = content.substringAfter(
                '\n',
                ""
            ).trimStart().toString()
        }
        Surface(
            remember(surface, model, forum, item) {
                { openPostThread(surface, model, forum, item) }
            },
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = MaterialTheme.colorScheme.controlEdge,
            content = forumCardContent(title, content, model, item)
        )
    }
}

private fun forumCardContent(title: String, excerpt: String, model: InoriModel, post: JSONObject): @Composable () -> Unit =
    { ForumPostSummary(model, post, title, excerpt) }
