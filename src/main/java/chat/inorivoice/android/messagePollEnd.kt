/*
 * Suspends while asking the given PollActions to end the poll.
 */
package chat.inorivoice.android

private suspend fun messagePollEnd(actions: PollActions) {
    actions.end()
}
