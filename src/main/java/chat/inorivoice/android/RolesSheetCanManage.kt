/*
 * Wraps rolesSheetCanManage as a reusable () -> Boolean. It holds the model, edit lifetime,
 * navigation value and shared states, so every call runs the check again against their current
 * values.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

class RolesSheetCanManage(
    private val model: InoriModel,
    private val lifetime: ManagementEdit,
    private val navigation: Long,
    private val managementRetired: MutableState<Boolean>,
    private val data: State<JSONObject?>
) : () -> Boolean {
    override fun invoke(): Boolean = rolesSheetCanManage(
        model,
        lifetime,
        navigation,
        managementRetired,
        data
    )
}
