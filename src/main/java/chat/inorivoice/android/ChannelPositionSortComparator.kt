/*
 * Sorts channel JSON objects by ascending position. A missing position reads as 0 through optInt.
 */
package chat.inorivoice.android

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

class ChannelPositionSortComparator : Comparator<JSONObject> {
  override fun compare(
    a: JSONObject,
    b: JSONObject,
  ) = compareValues(a.optInt("position"), b.optInt("position"))
}
