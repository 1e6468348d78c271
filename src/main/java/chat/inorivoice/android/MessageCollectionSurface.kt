/*
 * Captures the account and navigation revision when a chat panel starts an async collection, so
 * its results count only while it stays active, logged in, on that account and on that navigation;
 * dismiss closes it at most once.
 */
package chat.inorivoice.android

/** Identidad de una colección asíncrona colgada de un panel/sheet de chat. */
class MessageCollectionSurface(
    private val model: InoriModel,
    // Se pasa a collectionAccount al calcular la cuenta de la colección.
    private val survivesReconnect: Boolean = false
) {
    private val account = collectionAccount(model, survivesReconnect)
    private val navigation = model.navigationRevision
    var active = true

    fun current(): Boolean = active &&
        model.loggedIn &&
        account == collectionAccount(model, survivesReconnect) &&
        navigation == model.navigationRevision

    fun dismiss(close: () -> Unit) {
        if (!current()) return
        active = false
        close()
    }
}
