/*
 * Adds or removes one member id in the shared selection set, depending on whether the box was
 * checked.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

internal class PrivateDiscussionsMemberToggle(
    private val id: Int,
    private val selected: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        writeSelected(selected, if (checked) readSelected(selected) + id else readSelected(selected) - id)
    }
}
