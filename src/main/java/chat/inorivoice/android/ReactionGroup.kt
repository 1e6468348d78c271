/*
 * Groups reaction rows under one emoji, deriving count, distinct users, plugins and file.
 */
package chat.inorivoice.android

import org.json.JSONObject

data class ReactionGroup(val emoji: String, val rows: List<JSONObject>) {
    val count: Int get() = rows.size
    val users: List<Int> get() = rows.map { it.id("userId") }.filter { it > 0 }.distinct()
    val plugins: List<String> get() = rows.map { it.s("pluginId") }.filter { it.isNotBlank() }.distinct()
    /**
     * First row holding a file object wins; null if none.
     */
    val file: JSONObject? get() = rows.firstNotNullOfOrNull { it.optJSONObject("file") }
}
