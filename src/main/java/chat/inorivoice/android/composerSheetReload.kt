/*
 * Reloads the model's messages only when sameDestination() reports true at call time.
 */
package chat.inorivoice.android

private suspend fun composerSheetReload(sameDestination: () -> Boolean, m: InoriModel) {
    if (sameDestination()) m.loadMessages()
}
