/*
 * Writes setInterested with the opposite of the event's flag, where a missing flag counts as
 * false.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun toggleInterested(
    state: CommunityEventsState,
    event: JSONObject,
) {
  state.write("setInterested", obj("eventId" to id(event), "interested" to !event.optBoolean("interested")))
}
