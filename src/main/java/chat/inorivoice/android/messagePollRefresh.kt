/*
 * Suspends while asking the given PollActions to refresh.
 */
package chat.inorivoice.android

internal suspend fun messagePollRefresh(actions: PollActions) {
    actions.refresh()
}
