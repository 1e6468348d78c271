/*
 * Supplies a null content type for every item, whatever its value.
 */
package chat.inorivoice.android

// Default content type: every item has none.
object NullContentTypeLambda : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? =
        null
}
