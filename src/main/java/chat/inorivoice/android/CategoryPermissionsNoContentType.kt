/*
 * Ignores whatever item it receives and always returns null.
 */
package chat.inorivoice.android

/** Content type for every category row: none. */
object CategoryPermissionsNoContentType : (Any?) -> Nothing? {

    override operator fun invoke(item: Any?): Nothing? = null
}
