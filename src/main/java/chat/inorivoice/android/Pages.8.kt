/*
 * Tracks which profile request the settings page has open, using a sequence counter and an
 * optional id held in Compose state. settingsPageOpenProfile advances the counter and stores the
 * counter's value as the pending id. The match helpers then compare a caller's request id with
 * that stored value, and the clear helpers reset it to null only while it still matches. Every
 * operation first requires surface.current() to be true, so nothing is recorded, matched or
 * cleared while the surface is not current.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// This file shows one part of the top-level functions in Pages.kt. This part holds small state readers,
// writers and matchers used by the settings page to track the profile the user has opened.
private fun incrementLongState(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setOptionalLong(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

fun writeRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readLongState(state: MutableLongState): Long {
    return state.longValue
}

private fun readOptionalLong(state: MutableState<Long?>): Long? {
    return state.value
}

fun settingsPageOpenProfile(
    surface: MessageCollectionSurface,
    model: InoriModel,
    peerId: Int,
    profileRequestSeq: MutableLongState,
    profileRequestPeerId: MutableState<Long?>,
) {
    // Nothing happens unless the surface is current and peerId equals model.ownId.
    if (!surface.current() || model.ownId != peerId) return
    // For example, a counter at 4 gives nextRequest 5, which is passed to incrementLongState.
    val nextRequest = readLongState(profileRequestSeq) + 1L
    incrementLongState(profileRequestSeq, nextRequest)
    // The request id is read back from the state after it has been written.
    setOptionalLong(profileRequestPeerId, readLongState(profileRequestSeq))
}

fun readRequestSequence(state: MutableLongState): Long {
    return state.longValue
}

private fun readOtherRequestId(state: MutableState<Long?>): Long? {
    return state.value
}

fun readRequestCounter(state: MutableLongState): Long {
    return state.longValue
}

private fun readCurrentRequestId(state: MutableState<Long?>): Long? {
    return state.value
}

/**
 * When the stored id is null, the let yields null, and null == true is false, so an empty slot
 * never matches; a stored 5 against requestId 5 gives true.
 */
internal fun settingsPageCurrentMatch(
    surface: MessageCollectionSurface,
    requestId: Long,
    requestPeerId: MutableState<Long?>,
): Boolean = surface.current() && readCurrentRequestId(requestPeerId)?.let { it == requestId } == true

/**
 * Adds the same model.ownId == peerId test that settingsPageOpenProfile applies before recording a
 * request.
 */
internal fun settingsPageOwnMatch(
    surface: MessageCollectionSurface,
    model: InoriModel,
    peerId: Int,
    requestId: Long,
    requestPeerId: MutableState<Long?>,
): Boolean = surface.current() && model.ownId == peerId && readOptionalLong(requestPeerId)?.let { it == requestId } == true

internal fun settingsPageClearOwn(
    surface: MessageCollectionSurface,
    requestId: Long,
    requestPeerId: MutableState<Long?>,
) {
    // A different stored id leaves the slot untouched, for example 6 after a newer open while
    // requestId is still 5.
    if (!surface.current() || readOptionalLong(requestPeerId)?.let { it == requestId } != true) return
    setOptionalLong(requestPeerId, null)
}

internal fun settingsPageMatchOther(
    surface: MessageCollectionSurface,
    requestId: Long,
    requestPeerId: MutableState<Long?>,
): Boolean = surface.current() && readOtherRequestId(requestPeerId)?.let { it == requestId } == true

internal fun settingsPageClearOther(
    surface: MessageCollectionSurface,
    requestId: Long,
    requestPeerId: MutableState<Long?>,
) {
    // Same guard as settingsPageClearOwn, but the stored id is read through readOtherRequestId and
    // cleared through writeRequestId.
    if (!surface.current() || readOtherRequestId(requestPeerId)?.let { it == requestId } != true) return
    writeRequestId(requestPeerId, null)
}
