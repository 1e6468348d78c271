/*
 * Orders records newest first by createdAt, reading a missing field as zero, and throws on null
 * records.
 */
package chat.inorivoice.android

import java.util.Comparator
import org.json.JSONObject

class PinnedMessagesSheetDescending<T> : Comparator<JSONObject?> {
    override fun compare(a: JSONObject?, b: JSONObject?): Int {
        return compareValues(
            b!!.optLong("createdAt"),
            a!!.optLong("createdAt"),
        )
    }
}
