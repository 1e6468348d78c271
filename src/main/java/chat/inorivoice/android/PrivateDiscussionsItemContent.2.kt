/*
 * Draws one member row from a list of numeric peer ids, with the name from the model on the left.
 * A trailing button appears for every row when manage is set, and otherwise only for the own id.
 * The click handler is a PrivateDiscussionsActionLambda built once per peer and held across
 * recompositions. That handler receives all the shared MutableState holders, so it can update
 * busy, failure, directory, detail and selection state that the rest of the screen also reads.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// One row of the member list: the member's name and, when managing or for the own entry, an action button.
internal class PrivateDiscussionsMemberItem(
    private val items: List<Any?>,
    private val model: InoriModel,
    private val manage: Boolean,
    private val stale: Boolean,
    private val busyDelegate: MutableState<Boolean>,
    private val surface: MessageCollectionSurface,
    private val channel: Int,
    private val failedDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val detailConflictDelegate: MutableState<Boolean>,
    private val directoryFreshDelegate: MutableState<Boolean>,
    private val failureMessageDelegate: MutableState<String>,
    private val directoryDelegate: MutableState<JSONObject?>,
    private val detailDelegate: MutableState<JSONObject?>,
    private val directoryAuthorizationDelegate: MutableState<String>,
    private val detailAuthorizationDelegate: MutableState<String>,
    private val accountAtOpen: Long,
    private val close: () -> Unit,
    private val committedRefreshDelegate: MutableState<CommittedRefresh?>,
    private val editNameDelegate: MutableState<String>,
    private val selectedDelegate: MutableState<Set<Int>>,
    private val selectionAdjustedDelegate: MutableState<Boolean>,
    private val deleteTargetDelegate: MutableState<Pair<Int, Int>?>,
) {
    /**
     * Renders the row for items[index]; it must be called from composition.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Each item must be a Number, or the cast throws ClassCastException, and toInt() narrows
        // wider values such as Long.
        val peer = (items[index] as Number).toInt()
        Row(verticalAlignment = Alignment.CenterVertically) {
            val name = model.name(peer)
            // The weight of 1 gives the name all the width the button leaves, so the button sits
            // at the row's end.
            Text(name, Modifier.weight(1.0f))
            // The own entry keeps its button even when manage is false, so a member can always act
            // on their own row.
            if (manage || peer == model.ownId) {
                // busyDelegate must hold a Boolean, or the cast throws, and the button is disabled
                // while busy is true or the list is stale.
                val enabled = !(busyDelegate.value as Boolean) && !stale
                // The keys are the state holders, not their values, so a change in busy or
                // selection keeps the same lambda, and only a new peer, model, scope or holder
                // rebuilds it.
                val action: () -> Unit = remember(
                    busyDelegate,
                    surface,
                    model,
                    channel,
                    failedDelegate,
                    scope,
                    detailConflictDelegate,
                    directoryFreshDelegate,
                    failureMessageDelegate,
                    directoryDelegate,
                    detailDelegate,
                    directoryAuthorizationDelegate,
                    detailAuthorizationDelegate,
                    accountAtOpen,
                    close,
                    committedRefreshDelegate,
                    editNameDelegate,
                    selectedDelegate,
                    selectionAdjustedDelegate,
                    deleteTargetDelegate,
                    peer,
                ) {
                    PrivateDiscussionsActionLambda(
                        peer,
                        model,
                        directoryFreshDelegate,
                        detailDelegate,
                        directoryAuthorizationDelegate,
                        detailAuthorizationDelegate,
                        detailConflictDelegate,
                        accountAtOpen,
                        surface,
                        close,
                        channel,
                        editNameDelegate,
                        committedRefreshDelegate,
                        directoryDelegate,
                        selectedDelegate,
                        selectionAdjustedDelegate,
                        deleteTargetDelegate,
                        failedDelegate,
                        failureMessageDelegate,
                        scope,
                        busyDelegate,
                    )
                }
                // The button only calls action, so everything a click changes happens inside
                // PrivateDiscussionsActionLambda.
                TextButton(onClick = action, enabled = enabled) {
                    // The label comes from the same peer and model, and is invoked with the
                    // button's content scope as receiver.
                    PrivateDiscussionsLabelLambda(peer, model)(this)
                }
            }
        }
    }
}
