/*
 * A (Boolean) -> Unit callback for one target that calls state.toggle(target) only while
 * current(surface, stillCurrent) is true. The checked argument is never read.
 */
package chat.inorivoice.android

internal class ToggleTargetAction(
    private val state: ForwardState,
    private val target: ForwardTarget,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (current(surface, stillCurrent)) {
            state.toggle(target)
        }
    }
}
