/*
 * Picks inbox rows for a tab; each constant holds Chinese and English labels, and four constants
 * also hold the kind value their rows must carry.
 */
package chat.inorivoice.android

import org.json.JSONObject

enum class InboxFilter(val zh: String, val en: String, val kind: String? = null) {
    ALL("全部", "All"),
    UNREAD("未读", "Unread"),
    MENTIONS("提及", "Mentions", "mention"),
    DIRECT("私信", "Direct messages", "direct"),
    REPLIES("回复", "Replies", "reply"),
    THREADS("讨论串", "Threads", "thread");

    fun matches(row: JSONObject): Boolean = when (this) {
        ALL -> true
        // JSONObject.isNull is true when readAt is missing or JSON null.
        UNREAD -> row.isNull("readAt")
        MENTIONS, DIRECT, REPLIES, THREADS -> row.s("kind") == kind
    }
}
