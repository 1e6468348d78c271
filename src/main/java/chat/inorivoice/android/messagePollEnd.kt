/*
 * Suspends while asking the given PollActions to end the poll.
 */
package chat.inorivoice.android

internal suspend fun messagePollEnd(actions: PollActions) {
    actions.end()
}
