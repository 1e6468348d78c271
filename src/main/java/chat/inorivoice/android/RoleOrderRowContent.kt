/*
 * Builds one Compose row of three icon buttons (move up, move down and edit) for a single role,
 * and Compose calls it with a composer and change flags. When allowed is false it emits nothing.
 * Otherwise it opens a Row layout node. For each button it remembers an action object keyed on the
 * inputs that action captures, so a click handler is rebuilt only when one of those inputs
 * changes. The move actions take the shared RoleOrderState, the submit function and the callbacks,
 * while the edit action takes only onEdit and the role. The move buttons are enabled by the up and
 * down flags, and the edit button by enabled, state.saving and the drag count.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.material3.IconButtonKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Row of move-up, move-down and edit buttons for one role in the order list.
internal class RoleOrderRowContent(
    private val allowed: Boolean,
    private val enabled: Boolean,
    private val isCurrent: () -> Boolean,
    private val scope: CoroutineScope,
    private val state: RoleOrderState,
    private val submit: suspend (JSONObject) -> Unit,
    private val onSaved: (JSONObject) -> Unit,
    private val onUnconfirmed: (String) -> Unit,
    private val model: InoriModel,
    private val role: JSONObject,
    private val editableIds: List<Int>,
    private val position: Int,
    private val up: Boolean,
    private val down: Boolean,
    private val onEdit: (JSONObject) -> Unit,
    private val dragging: MutableIntState,
) : Function2<Composer, Int, Unit> {
    /**
     * Runs on each composition of the row; of the change bits in changed, only the lowest two are
     * read here.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Low bits equal to 2 mean the caller saw no input change, so when skipping is allowed the
        // previous row is kept and nothing is rebuilt.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // This trace start and the matching end at the bottom run only while a trace is in
        // progress; they change no output.
        if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(-1265688363, changed, -1, "chat.inorivoice.android.RoleOrderList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RoleOrder.kt:193)")
        // With allowed false no row node is emitted at all, so the buttons are absent rather than
        // shown disabled.
        if (allowed) {
            // The remember checks below compare these local copies, and the actions capture them.
            val enabled = enabled
            val isCurrent = isCurrent
            val scope = scope
            val state = state
            val submit = submit
            val onSaved = onSaved
            val onUnconfirmed = onUnconfirmed
            val model = model
            val role = role
            val editableIds = editableIds
            val position = position
            val up = up
            val down = down
            val onEdit = onEdit
            val dragging = dragging
            ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
            val modifier: Modifier = Modifier
            // Children are placed left to right from the start edge and aligned to the top.
            val policy: MeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val materialized = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            // A row node can only be built with a real applier; otherwise the call fails before
            // any node is started.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new layout node is created; on later passes the existing node
            // is reused and only its properties are updated.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is kept in this group's slot, so it is pushed to the node only on
            // insert or when it differs from the stored value.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -407735110, "C101@5232L9:Row.kt#2w3rfo")

            composer.startReplaceGroup(-1224400529)
            // Uses or, not ||, so every changed call runs on each pass; each call reads and
            // updates its own slot, and skipping one would shift the slots that the later checks
            // and rememberedValue read.
            val upChanged = composer.changed(enabled) or composer.changed(isCurrent) or composer.changedInstance(scope) or
                composer.changedInstance(state) or composer.changedInstance(submit) or composer.changed(onSaved) or
                composer.changed(onUnconfirmed) or composer.changedInstance(model) or composer.changedInstance(role) or
                composer.changedInstance(editableIds) or composer.changed(position)
            var moveUp = composer.rememberedValue()
            // Composer.Empty marks the first pass, when nothing has been remembered yet; later, a
            // new position alone is enough to rebuild the action so that it captures the new
            // value.
            if (upChanged || moveUp === Composer.Empty) {
                moveUp = RoleOrderMoveUpAction(state, role, editableIds, position, enabled, isCurrent, scope, submit, onSaved, onUnconfirmed, model)
                composer.updateRememberedValue(moveUp)
            }
            @Suppress("UNCHECKED_CAST")
            val onMoveUp = moveUp as () -> Unit
            composer.endReplaceGroup()
            // The button is enabled by up; the remembered icon content receives only model and
            // role.
            IconButtonKt.IconButton(onMoveUp, null, up, null, null, ComposableLambdaKt.rememberComposableLambda(778186609, true, RoleOrderMoveUpIcon(model, role), composer, 54), composer, 196608, 0x1a)

            composer.startReplaceGroup(-1224400529)
            // These are the same eleven inputs as for move-up, read again because each check uses
            // its own slots in this group.
            val downChanged = composer.changed(enabled) or composer.changed(isCurrent) or composer.changedInstance(scope) or
                composer.changedInstance(state) or composer.changedInstance(submit) or composer.changed(onSaved) or
                composer.changed(onUnconfirmed) or composer.changedInstance(model) or composer.changedInstance(role) or
                composer.changedInstance(editableIds) or composer.changed(position)
            var moveDown = composer.rememberedValue()
            if (downChanged || moveDown === Composer.Empty) {
                moveDown = RoleOrderMoveDownAction(state, role, editableIds, position, enabled, isCurrent, scope, submit, onSaved, onUnconfirmed, model)
                composer.updateRememberedValue(moveDown)
            }
            @Suppress("UNCHECKED_CAST")
            val onMoveDown = moveDown as () -> Unit
            composer.endReplaceGroup()
            // This button is enabled only while down is true.
            IconButtonKt.IconButton(onMoveDown, null, down, null, null, ComposableLambdaKt.rememberComposableLambda(1436349288, true, RoleOrderMoveDownIcon(model, role), composer, 54), composer, 196608, 0x1a)

            // Editing is only offered while nothing is being saved or dragged.
            val editEnabled = enabled && !state.saving && dragging.intValue == 0
            composer.startReplaceGroup(-1633490746)
            // The edit action depends only on onEdit and role, so a change to saving or dragging
            // never rebuilds it and only flips editEnabled.
            val editChanged = composer.changed(onEdit) or composer.changedInstance(role)
            var edit = composer.rememberedValue()
            if (editChanged || edit === Composer.Empty) {
                edit = RoleOrderEditAction(onEdit, role)
                composer.updateRememberedValue(edit)
            }
            @Suppress("UNCHECKED_CAST")
            val onEditClick = edit as () -> Unit
            composer.endReplaceGroup()
            // editEnabled is recomputed on every pass, and reading dragging.intValue during
            // composition makes a change in the drag count recompose this row.
            IconButtonKt.IconButton(onEditClick, null, editEnabled, null, null, ComposableLambdaKt.rememberComposableLambda(1031985577, true, RoleOrderEditIcon(model, role), composer, 54), composer, 196608, 0x1a)

            // Markers close in the reverse order of their opening, with endNode closing the row
            // node between them; an unmatched start or end would break the composer's group
            // structure.
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
        }
        if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd()
    }
}
