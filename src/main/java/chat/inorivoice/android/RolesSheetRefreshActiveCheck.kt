/*
 * Binds one refresh's request and revision numbers, with the shared order state and load
 * generation, into a no-argument Boolean check.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState

internal class RolesSheetRefreshActiveCheck(
    private val request: Int,
    private val revision: Int,
    private val orderState: RoleOrderState,
    private val lifetime: ManagementEdit,
    private val navigation: Long,
    private val m: InoriModel,
    private val loadGeneration: MutableIntState,
) : () -> Boolean {
    /**
     * Delegates to rolesSheetRefreshActive on each call, so the answer reflects current state
     * rather than the state at construction.
     */
    override fun invoke(): Boolean {
        return rolesSheetRefreshActive(
            request = request,
            revision = revision,
            orderState = orderState,
            lifetime = lifetime,
            navigation = navigation,
            m = m,
            loadGeneration = loadGeneration,
        )
    }
}
