/*
 * Offers the choices for settling a conflict between the local event edit and the latest server
 * copy, as buttons in a flow row. Every button is disabled unless idle. A click acts only if
 * isCurrentEdit still holds for the same lifetime, navigation, access and state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
private fun FlowRowScope.EventActionButtons(
    lifetime: ManagementEdit,
    navigation: Long,
    m: InoriModel,
    access: Long,
    state: CommunityEventsState,
    draft: EventDraft,
    latest: JSONObject,
    back: () -> Unit,
    idle: Boolean,
    cover: EventCoverDraft
) {
    // Adopting the server copy loads latest into the draft and leaves through back, without
    // calling acknowledgeConflict.
    TextButton(enabled = idle, onClick = {
        if (isCurrentEdit(lifetime, navigation, m, access, state)) {
            draft.adopt(latest)
            back()
        }
    }) { Text(m.t("采用服务器正文和封面", "Use server text and cover")) }
    // The keep choices appear only when latest grants canManage and its status is scheduled or
    // active; otherwise only the adopt button shows.
    if (latest.optBoolean("canManage") && s(latest, "status") in setOf("scheduled", "active")) {
        TextButton(enabled = idle, onClick = {
            if (isCurrentEdit(lifetime, navigation, m, access, state)) {
                // The flag is false here and true in the button below, which is the only
                // difference between the two keep choices.
                cover.acceptReview(draft, false)
                state.acknowledgeConflict()
            }
        }) { Text(m.t("保留服务器正文，重试我的封面", "Keep server text, retry my cover")) }
        // Keeping my own text is offered only once cover.bodyChanged is set.
        if (cover.bodyChanged) {
            TextButton(enabled = idle, onClick = {
                if (isCurrentEdit(lifetime, navigation, m, access, state)) {
                    cover.acceptReview(draft, true)
                    state.acknowledgeConflict()
                }
            }) { Text(m.t("保留我的正文和封面", "Keep my text and cover")) }
        }
    }
}
