/*
 * Wraps onMember with a fixed member ID as a no-argument click callback.
 */
package chat.inorivoice.android

internal class MemberSelect(private val onMember: (Int) -> Unit, private val id: Int) : () -> Unit { override fun invoke() = onMember(id) }
