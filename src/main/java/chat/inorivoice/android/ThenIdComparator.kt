/*
 * Adds an id tiebreak to a time comparator, so that objects with equal timestamps still get a
 * fixed order.
 */
package chat.inorivoice.android

import kotlin.comparisons.compareValues
import org.json.JSONObject

private fun Comparator<JSONObject>.thenId(): Comparator<JSONObject> = Comparator { a, b ->
    val byTime = compare(a, b)
    // 时间相同时再按 id 排序。
    if (byTime != 0) byTime else compareValues(a.id(), b.id())
}
