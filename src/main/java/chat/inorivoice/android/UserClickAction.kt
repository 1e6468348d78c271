/*
 * Handles a tap on a user in the conversation details sheet by checking with
 * conversationDetailsSheetCurrent that page, channel, voice and revision still match before
 * selecting the user.
 */
package chat.inorivoice.android

import org.json.JSONObject

// Acts only while the sheet still shows the same conversation; direct sheets are dismissed first.
internal class UserClickAction(
    private val direct: Boolean,
    private val surface: MessageCollectionSurface,
    private val model: InoriModel,
    private val user: JSONObject,
    private val page: String,
    private val channel: Int,
    private val voice: Int,
    private val revision: Long,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!conversationDetailsSheetCurrent(
                surface,
                page,
                model,
                channel,
                voice,
                revision,
            )
        ) {
            // A tap from an older sheet state is dropped, so no one is selected.
            return
        }
        if (direct) {
            // Selection and close go to surface.dismiss together as one callback.
            surface.dismiss(SelectUserAndClose(model, user, close))
        } else {
            // Close is never called here, so a non-direct sheet stays open.
            model.setSelectedUser(user)
        }
    }
}
