/*
 * Revokes an invite through the state, then, only while the surface is still current, clears
 * revokeId on success or sets revokeFailed.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun revokeInvite(state: InviteManagerState, id: Int, surface: MessageCollectionSurface, revokeId: MutableIntState, revokeFailed: MutableState<Boolean>) { val removed = state.revoke(id); if (surface.current()) if (removed) revokeId.intValue = 0 else revokeFailed.value = true }
