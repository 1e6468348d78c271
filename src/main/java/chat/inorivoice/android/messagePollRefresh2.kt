/*
 * Suspends while asking the given PollActions to refresh.
 */
package chat.inorivoice.android

private suspend fun messagePollRefresh2(actions: PollActions) {
    actions.refresh()
}
