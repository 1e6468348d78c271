package chat.inorivoice.android

import kotlin.jvm.internal.Lambda

/**
 * Answers the content type for each item index; out-of-range indexes fail before anything is
 * returned.
 */
class RoleOrderItemTypeLambda(private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    // The content type is always null; the lookup only keeps the index check.
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
