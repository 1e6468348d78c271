/*
 * Decides whether the viewer may manage a community's channel list and supports dragging channels
 * and categories into a new order in a lazy list. Every management check starts from joined(),
 * which needs an active guard and membership, then adds one permission and, for reordering
 * channels or editing permissions, a bootstrap feature flag. categories() and channels() build
 * sibling lists ordered by position and then id, which order() reduces to the id sequence a drag
 * works against. canOrder() gates whether a drag may start. While dragging, locateDrop() hit-tests
 * the pointer through rowAt() to set the hover row and the after-midpoint flag, and clearDrag()
 * resets the shared drag slots once a drag ends.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun MutableState<JSONObject?>.readJson(): JSONObject? = value

private fun MutableState<Boolean>.readBusy(): Boolean = value
private fun MutableState<Boolean>.writeBusy(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readEnabled(): Boolean = value
private fun MutableState<Boolean>.writeEnabled(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readOpen(): Boolean = value
private fun MutableState<Boolean>.writeOpen(value: Boolean) {
    this.value = value
}

private fun MutableIntState.readSlot(): Int = intValue

internal fun joined(
    guard: MessageCollectionSurface,
    model: InoriModel,
    communityId: Int,
): Boolean =
    guard.current() &&
        model.communities.any {
            // isMember defaults to true, so a community entry without that field counts as joined;
            // guard.current() is evaluated first and skips the membership scan when false.
            it.id() == communityId && it.optBoolean("isMember", true)
        }

internal fun canManageChannels(
    model: InoriModel,
    guard: MessageCollectionSurface,
    communityId: Int,
): Boolean = joined(guard, model, communityId) && model.can("MANAGE_CHANNELS")

internal fun canManageCategories(
    model: InoriModel,
    guard: MessageCollectionSurface,
    communityId: Int,
): Boolean = joined(guard, model, communityId) && model.can("MANAGE_CATEGORIES")

internal fun canManagePermissions(
    model: InoriModel,
    guard: MessageCollectionSurface,
    communityId: Int,
): Boolean =
    joined(guard, model, communityId) &&
        model.can("MANAGE_CHANNEL_PERMISSIONS") &&
        model.bootstrap
            .optJSONObject("features")
            ?.optBoolean("categoryPermissionEditor") == true

/**
 * True when any one right holds; each alternative runs its own joined() check.
 */
internal fun allowed(
    model: InoriModel,
    guard: MessageCollectionSurface,
    communityId: Int,
): Boolean =
    canManageChannels(model, guard, communityId) ||
        canManageCategories(model, guard, communityId) ||
        canManagePermissions(model, guard, communityId)

private fun MutableState<Boolean>.readVisible(): Boolean = value

private fun MutableState<Boolean>.writeVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.readText(): String = value

private const val POSITION_COL = "position"
private const val CHANNEL_CATEGORY_COL = "categoryId"

/** The categories of one community, ordered by position, then by id. */
internal fun categories(
    model: InoriModel,
    communityId: Int,
): List<JSONObject> =
    model.categories
        .filter { it.id("communityId") == communityId }
        .sortedWith(
            compareBy<JSONObject> { it.optInt(POSITION_COL) }.thenBy { it.id() },
        )

/**
 * Lists the non-DM channels of one category, ordered like categories(): positions 0, 0, 1 with ids
 * 7, 3, 2 come out as 3, 7, 2.
 */
internal fun channels(
    model: InoriModel,
    communityId: Int,
    categoryId: Int,
): List<JSONObject> =
    model.channels
        .filter {
            it.id("communityId") == communityId &&
                it.id(CHANNEL_CATEGORY_COL) == categoryId &&
                !it.optBoolean("isDm")
        }.sortedWith(
            compareBy<JSONObject> { it.optInt(POSITION_COL) }.thenBy { it.id() },
        )

/** The ids of one row's sibling list in its current displayed order. */
internal fun order(
    model: InoriModel,
    communityId: Int,
    row: ChannelOrderRow,
): List<Int> {
    // A null categoryId marks a category row, so its siblings are the community's categories;
    // otherwise the row is a channel and its siblings are the other channels in that category.
    val siblings =
        if (row.categoryId == null) {
            categories(model, communityId)
        } else {
            channels(model, communityId, row.categoryId).filterNot {
                // Channels with a private discussion are left out of the order.
                it.optJSONObject("privateDiscussion") != null
            }
        }
    return siblings.map { it.id() }
}

/** Who may reorder which rows. */
internal fun canOrder(
    model: InoriModel,
    editEnabled: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    guard: MessageCollectionSurface,
    communityId: Int,
    row: ChannelOrderRow,
): Boolean {
    // Edit mode being off or a request still pending blocks every reorder, whatever the viewer's
    // rights.
    if (!editEnabled.readEnabled() || pending.readBusy()) return false
    // Categories need manage-categories; channels need manage-channels and the
    // scoped reorder feature.
    return if (row.categoryId == null) {
        canManageCategories(model, guard, communityId)
    } else {
        canManageChannels(model, guard, communityId) &&
            model.bootstrap
                .optJSONObject("features")
                ?.optBoolean("scopedChannelReorder") == true
    }
}

/** The managed row a pointer rests over, found by hit-testing the laid-out list. */
internal fun LazyListState.rowAt(pointerY: Float): Pair<ChannelOrderRow, LazyListItemInfo>? {
    // Item offsets are measured from the end of the leading padding, so the pointer is shifted
    // into the same space: with pointer 120 and padding 16, contentY is 104, which falls inside an
    // item at offset 96 with size 48.
    val contentY = pointerY - layoutInfo.beforeContentPadding
    val hit =
        layoutInfo.visibleItemsInfo.firstOrNull {
            // The end bound is exclusive, so a pointer on a shared edge hits only the lower item.
            contentY >= it.offset && contentY < it.offset + it.size
        } ?: return null
    // Items whose key is not a String, or a String that ChannelOrderRow.parse rejects, are not
    // managed rows, and no hover results.
    val row = (hit.key as? String)?.let(ChannelOrderRow::parse) ?: return null
    return row to hit
}

/** Settles the hover row under the pointer and whether the drop lands after it. */
internal fun LazyListState.locateDrop(
    pointerY: MutableFloatState,
    hoverRow: MutableState<ChannelOrderRow?>,
    dragRow: MutableState<ChannelOrderRow?>,
    model: InoriModel,
    communityId: Int,
    dropAtEnd: MutableState<Boolean>,
) {
    val hit = rowAt(pointerY.readOffset())
    if (hit == null) {
        // When nothing is hit, only the hover clears; dropAtEnd keeps its previous value.
        hoverRow.writeHoverRow(null)
        return
    }
    val (row, item) = hit
    // Only rows in the dragged row's own scope can be hovered.
    val compatible = row.categoryId == dragRow.readDragRow()?.categoryId
    // The row must also appear in order(), so a channel with a private discussion is never a
    // target, even inside the dragged row's scope.
    val swappable = compatible && order(model, communityId, row).contains(row.id)
    hoverRow.writeHoverRow(if (swappable) row else null)
    // Below the row's midpoint the drop lands after it, above it before.
    val beforeContent = pointerY.readOffset() - this.layoutInfo.beforeContentPadding
    // For an item at offset 96 with size 48 the midpoint is 120: contentY 104 drops before the
    // item, and contentY 125 drops after it.
    dropAtEnd.writeAfterMid(beforeContent >= item.offset + item.size / 2f)
}

private fun MutableState<ChannelOrderRow?>.readDragRow(): ChannelOrderRow? = value
private fun MutableState<ChannelOrderRow?>.writeDragRow(value: ChannelOrderRow?) {
    this.value = value
}

private fun MutableState<List<Int>?>.readOrder(): List<Int>? = value
private fun MutableState<List<Int>?>.writeOrder(value: List<Int>?) {
    this.value = value
}

private fun MutableState<ChannelOrderRow?>.readHoverRow(): ChannelOrderRow? = value
private fun MutableState<ChannelOrderRow?>.writeHoverRow(value: ChannelOrderRow?) {
    this.value = value
}

private fun MutableFloatState.readOffset(): Float = floatValue

private fun MutableState<Boolean>.readAfterMid(): Boolean = value

private fun MutableState<Boolean>.writeAfterMid(value: Boolean) {
    this.value = value
}

private fun MutableIntState.readIndex(): Int = intValue
private fun MutableIntState.writeIndex(value: Int) {
    intValue = value
}

/** Clear the completed drag across its related state slots. */
internal fun MutableState<ChannelOrderRow?>.clearDrag(
    ids: MutableState<List<Int>?>,
    hoverRow: MutableState<ChannelOrderRow?>,
    slot: MutableIntState,
) {
    // All four slots are reset together, so the next drag starts with no drag row, no hover, an
    // empty order and slot 0.
    writeDragRow(null)
    ids.writeOrder(emptyList())
    hoverRow.writeHoverRow(null)
    slot.writeIndex(0)
}
