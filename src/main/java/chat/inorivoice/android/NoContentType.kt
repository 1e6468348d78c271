/*
 * Provides one function object that gives every item a null content type.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Lambda

object NoContentType : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = null
}
