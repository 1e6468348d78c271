package chat.inorivoice.android

// Fetches the next page of voters.
internal suspend fun pollVotersLoadMore(state: PollVotersState) { state.load(true) }
