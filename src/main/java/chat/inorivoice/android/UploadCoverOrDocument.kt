/*
 * Uploads a picked URI through uploadCover when one is supplied. uploadCover returns a non-null
 * String, so only a null uploadCover falls through to uploadDocument over the model's rpc.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri

internal suspend fun uploadCoverOrDocument(
    uri: Uri,
    uploadCover: (suspend (Uri) -> String)?,
    context: Context,
    m: InoriModel,
    lifetime: ManagementEdit,
    navigation: Long,
    access: Long,
    state: CommunityEventsState
) = uploadCover?.invoke(uri)
    ?: context.uploadDocument(m.rpc, uri) {
        // The fallback upload gets the same isCurrentEdit check as the other edit actions.
        isCurrentEdit(lifetime, navigation, m, access, state)
    }
