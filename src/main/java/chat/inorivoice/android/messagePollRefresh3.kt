/*
 * Same as messagePollRefresh2: forwards to PollActions.refresh, suspending until it returns.
 */
package chat.inorivoice.android

internal suspend fun messagePollRefresh3(actions: PollActions) {
    actions.refresh()
}
