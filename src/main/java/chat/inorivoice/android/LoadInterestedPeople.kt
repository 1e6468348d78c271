/*
 * Starts the interested-people load by calling people with no arguments.
 */
package chat.inorivoice.android

internal suspend fun loadInterestedPeople(state: CommunityEventsState) {
  state.people()
}
