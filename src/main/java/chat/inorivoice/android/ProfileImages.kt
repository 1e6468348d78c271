/*
 * Lets the signed-in user pick, preview and then upload or remove their avatar and banner. pick
 * opens the system document picker through the shared launcher and parks a one-shot callback; the
 * launcher's result runs it, which stores a ProfileImageChange in pendingChange and so opens the
 * preview dialog. The dialog's actions call submit or dismissChange. submit uploads the file,
 * checks that the slot was not changed elsewhere, calls the slot's route and, for removals, edits
 * the local user list. Every step that runs after a wait re-checks isCurrent, so results for a
 * stale surface or a different login are dropped.
 */
package chat.inorivoice.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun ProfileImages(m: InoriModel) {
    val ownId = m.ownId
    val token = m.rpc.token
    // The surface key includes ownId, and the states keyed on surface below start fresh whenever
    // that surface changes.
    val surface = rememberMessageCollectionSurface(m, "profile-images:$ownId")
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the callback for the one picker that may be open. A non-null value tells pick to
    // refuse another launch.
    val pickCallback = remember { mutableStateOf<((Uri) -> Unit)?>(null) }
    val pickFailed = remember(surface) { mutableStateOf(false) }
    val pendingChange = remember(surface) { mutableStateOf<ProfileImageChange?>(null) }
    val busy = remember(surface) { mutableStateOf(false) }
    val failure = remember(surface) { mutableStateOf("") }
    val user = m.user(ownId)
    // The callback is read and then cleared before it runs. This frees the slot even when the user
    // cancels the picker and uri is null, so the next pick is not blocked.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val callback = readPickCallback(pickCallback)
        setPickCallback(pickCallback, null)
        if (uri != null) {
            callback?.invoke(uri)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        if (readPickFailed(pickFailed)) {
            Text(
                m.t("无法打开图片选择器，请重新选择。", "Couldn't open the image picker. Try choosing an image again."),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        ProfileImageSlot.entries.forEach { slot ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                with(ProfileImagesContent(
                    slot, m, user, context, surface, ownId, token, busy,
                    pendingChange, pickFailed, failure, launcher, pickCallback,
                )) { Content() }
            }
        }
    }
    // The dialog exists only while a change is pending. Clearing pendingChange in submit or
    // dismissChange closes it.
    val change = readChange(pendingChange)
    change?.let { selected ->
        key(selected) {
            val confirmRemoval = selected.uri == null
            // A removal has nothing to load, so it starts ready. A picked image stays not ready
            // until AsyncImage reports onSuccess.
            val ready = remember { mutableStateOf(confirmRemoval) }
            val previewFailed = remember { mutableStateOf(false) }
            FixedSurfaceDialog({ dismissChange(selected, busy, pendingChange) }) {
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start
                ) {
                    val title =
                        if (confirmRemoval && selected.slot == ProfileImageSlot.Avatar) {
                            m.t("移除头像？", "Remove avatar?")
                        } else if (confirmRemoval) {
                            m.t("移除横幅？", "Remove banner?")
                        } else if (selected.slot == ProfileImageSlot.Avatar) {
                            m.t("预览头像", "Preview avatar")
                        } else {
                            m.t("预览横幅", "Preview banner")
                        }
                    Text(
                        title,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (confirmRemoval) {
                        Text(
                            m.t(
                                "确认后会从个人资料中移除这张图片。",
                                "Confirm to remove this image from your profile.",
                            )
                        )
                    } else {
                        val previewModifier = if (selected.slot == ProfileImageSlot.Avatar) {
                            Modifier.size(112.dp).align(Alignment.CenterHorizontally).clip(CircleShape)
                        } else {
                            Modifier.fillMaxWidth().aspectRatio(3f).clip(MaterialTheme.shapes.medium)
                        }
                        AsyncImage(
                            model = selected.uri,
                            contentDescription = title,
                            modifier = previewModifier,
                            contentScale = ContentScale.Crop,
                            onSuccess = {
                                setReady(ready, true)
                                setPreviewFailed(previewFailed, false)
                            },
                            onError = {
                                setReady(ready, false)
                                setPreviewFailed(previewFailed, true)
                            },
                        )
                    }
                    // The bar shows while submitting, or while a preview is still loading. It
                    // hides once a preview has failed, because nothing is pending then.
                    if (isBusy(busy) || (!isReady(ready) && !isPreviewFailed(previewFailed))) {
                        BusyBar(Modifier.fillMaxWidth())
                    }
                    // A preview failure takes precedence over any submit failure text, since the
                    // file itself cannot be used.
                    val visibleError = if (isPreviewFailed(previewFailed)) {
                        m.t(
                            "无法预览此图片，请选择其他文件。",
                            "Could not preview this image. Choose another file.",
                        )
                    } else {
                        readFailure(failure)
                    }
                    if (visibleError.isNotEmpty()) {
                        Text(
                            visibleError,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        ProfileImageActions(
                            busy, pendingChange, selected, surface,
                            m, ownId, token, failure, scope, context, ready, confirmRemoval,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Compares the id and token captured when the screen was composed. If a new login changes the
 * token, this check fails even when the id is the same.
 */
internal fun sameAccount(model: InoriModel, ownId: Int, token: String?) =
    model.loggedIn && model.ownId == ownId && model.rpc.token == token

internal fun isCurrent(
    surface: MessageCollectionSurface,
    model: InoriModel,
    ownId: Int,
    token: String,
) = surface.current() && sameAccount(model, ownId, token)

/**
 * Compares the slot's current image id with the id recorded at pick time. If the slot was empty at
 * both times, both sides are null, so this counts as unchanged.
 */
private fun imageChanged(model: InoriModel, ownId: Int, change: ProfileImageChange) =
    model.user(ownId).optJSONObject(change.slot.field)?.id() != change.original

private fun imageConflict(model: InoriModel) = model.t(
    "此图片已在其他位置更改。请关闭预览并重试。",
    "This image changed elsewhere. Close the preview and try again.",
)

internal fun label(model: InoriModel, slot: ProfileImageSlot) = when (slot) {
    ProfileImageSlot.Avatar -> model.t("头像", "Avatar")
    ProfileImageSlot.Banner -> model.t("横幅", "Banner")
}

/**
 * Returns without doing anything when the surface is stale, a submit is running, a picker is
 * already open, or a dialog is already showing. This keeps at most one pick or change in flight.
 */
internal fun pick(
    model: InoriModel,
    ownId: Int,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    surface: MessageCollectionSurface,
    token: String,
    busy: MutableState<Boolean>,
    pickCallback: MutableState<((Uri) -> Unit)?>,
    pendingChange: MutableState<ProfileImageChange?>,
    pickFailed: MutableState<Boolean>,
    failure: MutableState<String>,
    slot: ProfileImageSlot,
) {
    if (!isCurrent(surface, model, ownId, token) || isBusy(busy) ||
        readPickCallback(pickCallback) != null || readChange(pendingChange) != null
    ) {
        return
    }
    // The original id is captured before the picker opens, so a change made while the picker is up
    // is caught later as a conflict.
    val original = model.user(ownId).optJSONObject(slot.field)?.id()
    setPickFailed(pickFailed, false)
    // The picker returns after an unknown delay, so the callback checks again that the same
    // surface and account are still current before it opens the dialog.
    setPickCallback(pickCallback) { uri ->
        if (isCurrent(surface, model, ownId, token)) {
            setFailure(failure, "")
            setChange(pendingChange, ProfileImageChange(slot, uri, original))
        }
    }
    // If the launch throws, the callback is removed so picking is not blocked forever, and the
    // error banner above the cards is shown.
    try {
        launcher.launch(arrayOf("image/*"))
    } catch (e: ActivityNotFoundException) {
        setPickCallback(pickCallback, null)
        setPickFailed(pickFailed, true)
    } catch (e: SecurityException) {
        setPickCallback(pickCallback, null)
        setPickFailed(pickFailed, true)
    }
}

internal fun submit(
    scope: CoroutineScope,
    surface: MessageCollectionSurface,
    model: InoriModel,
    ownId: Int,
    token: String,
    busy: MutableState<Boolean>,
    pendingChange: MutableState<ProfileImageChange?>,
    failure: MutableState<String>,
    context: Context,
    change: ProfileImageChange,
) {
    // Only the change the dialog is showing can be submitted, and only once at a time. A repeated
    // tap while busy, or a stale change, is ignored.
    if (!isCurrent(surface, model, ownId, token) || isBusy(busy) || readChange(pendingChange) != change) {
        return
    }
    // This check runs before anything is uploaded, so an obvious conflict costs no upload.
    if (imageChanged(model, ownId, change)) {
        setFailure(failure, imageConflict(model))
        return
    }
    setBusy(busy, true)
    setFailure(failure, "")
    scope.launch {
        // Holds the id of an upload that has not yet been attached to the profile. Every early
        // return or exception that leaves it set makes the finally block delete that file. For
        // example, an upload followed by a stale surface is deleted.
        var uploadedFileId: String? = null
        try {
            if (!isCurrent(surface, model, ownId, token)) {
                return@launch
            }
            val arguments = JSONObject()
            val uri = change.uri
            // A null uri means removal, so the mutation is sent with empty arguments.
            if (uri != null) {
                uploadedFileId = context.uploadDocument(model.rpc, uri, expectedToken = token)
                arguments.put("fileId", uploadedFileId)
            }
            if (!isCurrent(surface, model, ownId, token)) {
                return@launch
            }
            // The upload can take a while, so the conflict is checked again just before the
            // mutation.
            if (imageChanged(model, ownId, change)) {
                setFailure(failure, imageConflict(model))
                return@launch
            }
            // Cleared before the mutation so the finally block no longer passes this upload to profileImageSubmitTimeout.
            uploadedFileId = null
            // The slot's route is the server call that sets or clears this image.
            model.rpc.mutate(change.slot.route, arguments)
            if (!isCurrent(surface, model, ownId, token)) {
                return@launch
            }
            // After a removal, only the own user whose slot still holds the original id is
            // updated. It is replaced with a copy that lacks the field, so the existing JSONObject
            // is left as it was.
            if (uri == null) {
                model.users = model.users.map { item ->
                    if (item.id() == ownId && item.optJSONObject(change.slot.field)?.id() == change.original) {
                        JSONObject(item.toString()).apply { remove(change.slot.field) }
                    } else {
                        item
                    }
                }
            }
            // Clearing the pending change closes the dialog. The status text goes to model.error.
            setChange(pendingChange, null)
            model.error = if (uri == null) {
                model.t("图片已移除。", "Image removed.")
            } else {
                model.t("图片已更新。", "Image updated.")
            }
        } catch (error: CancellationException) {
            // Ordinary cancellation is rethrown so the coroutine ends normally. Only a timeout is
            // reported to the user as a failed update.
            if (error !is TimeoutCancellationException) throw error
            if (isCurrent(surface, model, ownId, token)) {
                setFailure(failure, failureText(model, error, model.t(
                    "更新个人资料图片",
                    "Update profile image",
                )))
            }
        } catch (error: Exception) {
            if (isCurrent(surface, model, ownId, token)) {
                setFailure(failure, failureText(model, error, model.t(
                    "更新个人资料图片",
                    "Update profile image",
                )))
            }
        } finally {
            // busy is reset only while the surface is still current.
            if (isCurrent(surface, model, ownId, token)) setBusy(busy, false)
            // NonCancellable lets the cleanup delete finish even when the scope is already being
            // cancelled.
            uploadedFileId?.let { fileId ->
                withContext(NonCancellable) { profileImageSubmitTimeout(model, ownId, token, fileId) }
            }
        }
    }
}

internal fun dismissChange(
    change: ProfileImageChange,
    busy: MutableState<Boolean>,
    pendingChange: MutableState<ProfileImageChange?>,
) {
    // Dismissal is ignored while a submit is running, so the dialog cannot close mid-upload. It
    // also only clears the change it was opened for.
    if (!isBusy(busy) && readChange(pendingChange) == change) setChange(pendingChange, null)
}

/**
 * These helpers only read or write the given MutableState's value, which is what triggers
 * recomposition.
 */
private fun readPickCallback(state: MutableState<((Uri) -> Unit)?>) = state.value

private fun setPickCallback(
    state: MutableState<((Uri) -> Unit)?>,
    value: ((Uri) -> Unit)?,
) {
    state.value = value
}

private fun readPickFailed(state: MutableState<Boolean>) = state.value

private fun setPickFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readChange(state: MutableState<ProfileImageChange?>) = state.value

private fun setChange(state: MutableState<ProfileImageChange?>, value: ProfileImageChange?) {
    state.value = value
}

internal fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFailure(state: MutableState<String>) = state.value

private fun setFailure(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isReady(state: MutableState<Boolean>) = state.value

private fun setReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPreviewFailed(state: MutableState<Boolean>) = state.value

private fun setPreviewFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
