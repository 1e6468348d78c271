package chat.inorivoice.android

// Fetches the next page of voters.
private suspend fun pollVotersLoadMore(state: PollVotersState) { state.load(true) }
