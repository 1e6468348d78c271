/*
 * Stores the invite's id into revokeId when invoked, but only if the surface is current and
 * neither the manager state nor pending is busy.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class RevokeInviteAction(private val surface: MessageCollectionSurface, private val state: InviteManagerState, private val invite: JSONObject, private val pending: MutableState<Boolean>, private val revokeId: MutableIntState) : () -> Unit { override fun invoke() { if (surface.current() && !state.busy && !pending.value) revokeId.intValue = invite.id() } }
