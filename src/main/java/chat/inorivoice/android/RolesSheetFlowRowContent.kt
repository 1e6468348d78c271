/*
 * Supplies the flow-row content of the roles sheet. It shows a create-role button only when
 * rolesSheetCanManage passes, and a refresh button that hands the sheet's shared state to
 * rolesSheetRefresh. Both buttons are disabled while orderState.saving is true. The click lambdas
 * are remembered against the values they capture, so they are rebuilt only when one of those
 * changes.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The MutableState and MutableIntState fields belong to the caller and are passed through to
 * rolesSheetRefresh.
 */
internal class RolesSheetFlowRowContent(
    private val canEditRoles: Boolean,
    private val orderState: RoleOrderState,
    private val lifetime: ManagementEdit,
    private val navigation: Long,
    private val m: InoriModel,
    private val managementRetired: MutableState<Boolean>,
    private val data: MutableState<JSONObject?>,
    private val editor: ManagementEditorHost,
    private val loading: MutableState<Boolean>,
    private val loadGeneration: MutableIntState,
    private val pendingOrderRead: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val reviewRefreshedOrder: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loaded: MutableState<Boolean>,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        if (rolesSheetCanManage(m, lifetime, navigation, managementRetired, data)) {
            // The button still shows while a role order is saving, but greyed out.
            val enabled = canEditRoles && !orderState.saving
            val onClick = remember(lifetime, navigation, m, managementRetired, data, editor) {
                {
                    // The check is repeated at click time because the captured states can change
                    // after composition, so a stale button never opens the editor.
                    if (rolesSheetCanManage(m, lifetime, navigation, managementRetired, data)) {
                        // An empty JSONObject is handed to the editor for the create action.
                        editor.open(JSONObject())
                    }
                }
            }
            TextButton(onClick, enabled = enabled) {
                Text(m.t("创建身份组", "Create role"))
            }
        }
        // Refresh is disabled while a load or an order save is running, so this button cannot
        // start overlapping requests.
        val enabled = !orderState.saving && !loading.value
        // Keyed on every captured state so that the lambda never refreshes with outdated
        // references.
        val onRefresh = remember(lifetime, navigation, m, orderState, loading, loadGeneration, pendingOrderRead, error, reviewRefreshedOrder, scope, data, loaded) {
            {
                rolesSheetRefresh(
                    orderState = orderState,
                    scope = scope,
                    lifetime = lifetime,
                    navigation = navigation,
                    m = m,
                    loading = loading,
                    loadGeneration = loadGeneration,
                    pendingOrderRead = pendingOrderRead,
                    error = error,
                    reviewRefreshedOrder = reviewRefreshedOrder,
                    data = data,
                    loaded = loaded,
                )
            }
        }
        TextButton(onRefresh, enabled = enabled) {
            Text(m.t("刷新", "Refresh"))
        }
    }
}
