/*
 * Identifies a status action on one event at one revision.
 */
package chat.inorivoice.android

data class EventStatusRequest(val eventId: Int, val revision: Int, val action: String)
