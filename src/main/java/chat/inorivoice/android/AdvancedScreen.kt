/*
 * Describes a shared screen session that is parsed from JSON and turned back into a JSON input
 * holding only its channel and session ids.
 */
package chat.inorivoice.android

import org.json.JSONObject

data class AdvancedScreen(
  val id: String,
  val channelId: Int,
  val publisherId: Int,
  val publisherUid: Int,
  val hasAudio: Boolean,
) {
  fun input() = obj("channelId" to channelId, "sessionId" to id)

  companion object {
    // Throws JSONException if any key is missing; publisherUid is read as a Long and truncated to
    // its low 32 bits.
    fun read(json: JSONObject) = AdvancedScreen(json.getString("sessionId"), json.getInt("channelId"), json.getInt("publisherId"), json.getLong("publisherUid").toInt(), json.getBoolean("hasAudio"))
  }
}
