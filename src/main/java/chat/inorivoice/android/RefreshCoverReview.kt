/*
 * Refreshes the cover review on draft, passing refreshReview an isCurrentEdit check bound to this
 * edit.
 */
package chat.inorivoice.android

internal suspend fun refreshCoverReview(
    draft: EventCoverDraft,
    state: CommunityEventsState,
    lifetime: ManagementEdit,
    navigation: Long,
    m: InoriModel,
    access: Long
) = draft.refreshReview(state) { isCurrentEdit(lifetime, navigation, m, access, state) }
