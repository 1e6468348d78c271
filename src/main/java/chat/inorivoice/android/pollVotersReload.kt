/*
 * Reruns PollVotersState.load with no argument, unlike the load-more path, which passes true.
 */
package chat.inorivoice.android

internal suspend fun pollVotersReload(state: PollVotersState) {
    state.load()
}
