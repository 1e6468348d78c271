/*
 * Read-only record holding a path, JSON input, title, body text and optional leave flag.
 */
package chat.inorivoice.android

import org.json.JSONObject

data class GroupConfirmation(
    val path: String,
    val input: JSONObject,
    val title: String,
    val body: String,
    val leave: Boolean = false
)
