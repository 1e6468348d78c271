/*
 * Wraps another comparator and breaks its ties in descending id order, so records only fall back
 * to the id when the wrapped ordering sees them as equal.
 */
package chat.inorivoice.android

import java.util.Comparator
import org.json.JSONObject

class PinnedMessagesSheetThenDescending<T>(
    private val comparator: Comparator<JSONObject?>,
) : Comparator<JSONObject?> {
    override fun compare(a: JSONObject?, b: JSONObject?): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        return compareValues(
            id(b!!),
            id(a!!),
        )
    }
}
