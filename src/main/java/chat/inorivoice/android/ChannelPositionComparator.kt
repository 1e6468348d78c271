/*
 * Orders channel JSON objects by ascending integer position. optInt counts a missing position as
 * 0.
 */
package chat.inorivoice.android

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

class ChannelPositionComparator : Comparator<JSONObject> {
  override fun compare(
    a: JSONObject,
    b: JSONObject,
  ) = compareValues(a.optInt("position"), b.optInt("position"))
}
