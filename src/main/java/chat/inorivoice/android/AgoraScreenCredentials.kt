/*
 * Reads screen-share connection credentials eagerly from JSON, so a missing key throws
 * JSONException during construction.
 */
package chat.inorivoice.android

import org.json.JSONObject

class AgoraScreenCredentials(json: JSONObject) {
  val appId: String = json.getString("appId")
  val channel: String = json.getString("channel")
  /**
   * Read as a Long, then truncated to its low 32 bits.
   */
  val uid: Int = json.getLong("uid").toInt()
  val expiresAt: Long = json.getLong("expiresAt")
  val token: String = json.getString("token")
}
