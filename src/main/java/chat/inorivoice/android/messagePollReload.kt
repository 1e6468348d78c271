/*
 * Same as messagePollRefresh: forwards to PollActions.refresh, suspending until it returns.
 */
package chat.inorivoice.android

internal suspend fun messagePollReload(actions: PollActions) {
    actions.refresh()
}
