/*
 * Orders JSON objects ascending by createdAt, and a missing value counts as 0.
 */
package chat.inorivoice.android

import org.json.JSONObject

private fun createdAtComparator(): Comparator<JSONObject> = compareBy { it.optLong("createdAt") }
