/*
 * Suspends while the given ThreadDirectoryState runs its load call.
 */
package chat.inorivoice.android

private suspend fun loadThreadDirectory(directory: ThreadDirectoryState) {
    directory.load()
}
