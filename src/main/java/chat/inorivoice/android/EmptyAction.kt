/*
 * A single shared callback that does nothing when invoked.
 */
package chat.inorivoice.android

private object EmptyAction: () -> Unit { override fun invoke() = Unit }
