/*
 * Loads threads with state.load(true), but only while the surface is current.
 */
package chat.inorivoice.android

suspend fun loadThreads(
  surface: MessageCollectionSurface,
  state: ThreadDirectoryState
) {
  if(surface.current())state.load(true)
}
