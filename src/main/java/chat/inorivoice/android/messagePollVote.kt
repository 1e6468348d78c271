/*
 * Passes the chosen option ids unchanged to PollActions.vote and suspends.
 */
package chat.inorivoice.android

internal suspend fun messagePollVote(actions: PollActions, ids: List<Int>) {
    actions.vote(ids)
}
