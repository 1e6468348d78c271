/*
 * The profile editor's smaller pieces: the currency check every edit passes, the focus effect that
 * returns focus to Cancel after the discard question closes, the live preview of the draft, the
 * colour palette with its hex field, and the discard and save actions with their labels.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * This is the single currency check used by the focus effect, the discard action and the save
 * action. It asks the surface whether the owner may still mutate, passing along the opener's
 * stillCurrent.
 */
internal fun profileEditorContentCurrent(surface: MessageCollectionSurface, owner: Int, model: InoriModel, stillCurrent: () -> Boolean) =
    surface.canMutate(owner, model, stillCurrent)

/** Once the discard question closes, focus goes back to Cancel if the editor asked for it. */
internal suspend fun ProfileEditorRestoreFocusEffect(
    cancelFocus: FocusRequester, confirmDiscard: MutableState<Boolean>, restoreEditorFocus: MutableState<Boolean>,
    surface: MessageCollectionSurface, owner: Int, model: InoriModel, stillCurrent: () -> Boolean, saving: MutableState<Boolean>,
) {
    // All four must hold: the question is closed, a restore was asked for, no save runs, and the
    // editor is still current. If any fails, the request flag stays set, so a later run can still
    // restore focus.
    if (!confirmDiscard.value && restoreEditorFocus.value && !saving.value && profileEditorContentCurrent(surface, owner, model, stillCurrent)) {
        // The flag is cleared before focus is requested, so one Keep editing gives exactly one
        // focus move.
        restoreEditorFocus.value = false
        cancelFocus.requestFocus()
    }
}

/** The draft as the profile card will show it: accent strip, avatar, name and signature. */
@Composable
internal fun ProfileDraftPreview(model: InoriModel, user: JSONObject, changed: Boolean) = OutlinedCard(Modifier.fillMaxWidth()) {
    // The 6 dp strip takes its colour from the draft's profileColor through profileAccent, with
    // primaryContainer passed as the second argument.
    Box(Modifier.fillMaxWidth().height(6.dp).background(profileAccent(user.s("profileColor"), MaterialTheme.colorScheme.primaryContainer)))
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The avatar is drawn from the draft copy at size 48, the same object that supplies the
        // name and signature.
        Avatar(model, user, 48, false)
        Text(user.s("name"), fontWeight = FontWeight.Bold)
        // A blank signature leaves no empty line in the card.
        if (user.s("bio").isNotBlank()) Text(user.s("bio"), style = MaterialTheme.typography.bodySmall)
        // The "not saved" label appears only while a draft differs from the stored profile.
        if (changed) Text(model.t("预览（未保存）", "Preview (not saved)"), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * The first swatch equals the editor's fallback colour, so a user with no stored colour sees it
 * ringed.
 */
private val profilePalette = listOf("#BCA0DE", "#5865F2", "#3BA55C", "#FAA61A", "#ED4245", "#EB459E", "#1ABC9C", "#99AAB5")

/** Colour swatches plus a field for any #RRGGBB value. */
@Composable
internal fun ColorPalette(model: InoriModel, value: String, enabled: Boolean, pick: (String) -> Unit) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Matching ignores case, so a typed "#bca0de" still rings the "#BCA0DE" swatch.
        profilePalette.forEach { hex ->
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(profileAccent(hex, Color.Gray))
                    .then(if (hex.equals(value, ignoreCase = true)) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                    .clickable(enabled) { pick(hex) }.semantics { contentDescription = hex },
            )
        }
    }
    // Typed text is trimmed and cut to 7 characters, a "#" plus six digits; for example "
    // #5865f2ab" becomes "#5865f2". The field does no hex check of its own.
    OutlinedTextField(value, { pick(it.trim().take(7)) }, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true,
        label = { Text(model.t("资料颜色", "Profile color")) })
}

/** Cancel: asks before dropping changes, and closes at once when nothing changed. */
internal class ProfileEditorDiscardAction(
    private val changed: Boolean, private val surface: MessageCollectionSurface, private val close: () -> Unit, private val owner: Int,
    private val model: InoriModel, private val stillCurrent: () -> Boolean, private val saving: MutableState<Boolean>,
    private val confirmDiscard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // While saving, or once the editor is no longer current, Cancel does nothing at all.
        if (saving.value || !profileEditorContentCurrent(surface, owner, model, stillCurrent)) return
        // With no changes it closes at once; otherwise it only raises the question, and
        // ProfileEditor shows the confirmation.
        if (changed) confirmDiscard.value = true else close()
    }
}

/** Save: sends name, bio and color through update, then closes, or keeps the draft and marks the failure. */
internal class ProfileEditorSaveAction(
    private val changed: Boolean, private val scope: CoroutineScope, private val surface: MessageCollectionSurface, private val owner: Int,
    private val model: InoriModel, private val stillCurrent: () -> Boolean, private val saving: MutableState<Boolean>,
    private val name: MutableState<String>, private val color: MutableState<String>, private val bio: MutableState<String>,
    private val failed: MutableState<Boolean>, private val update: suspend (JSONObject) -> Unit, private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The action does nothing without changes, during a save, or when the editor is not
        // current.
        if (!changed || saving.value || !profileEditorContentCurrent(surface, owner, model, stillCurrent)) return
        // The saving flag is set before launching, so a second tap in the same frame is turned
        // away by the check above.
        saving.value = true
        // Any earlier failure mark is cleared before the new attempt.
        failed.value = false
        scope.launch {
            try {
                // Only the name is trimmed; the signature is sent as typed. The colour goes under
                // the key "color", while the stored user field is "profileColor".
                update(obj("name" to name.value.trim(), "bio" to bio.value, "color" to color.value))
                // After the await the editor closes only if it is still current. Otherwise the
                // drafts stay in place.
                if (profileEditorContentCurrent(surface, owner, model, stillCurrent)) close()
            } catch (error: Exception) {
                // Cancellation is rethrown so that cancelling the scope is not shown as a failed
                // save. Any other error keeps the draft and sets failed.
                if (error is kotlinx.coroutines.CancellationException) throw error
                failed.value = true
            } finally {
                // Saving is reset on success, on failure and on cancellation alike.
                saving.value = false
            }
        }
    }
}

/**
 * The button labels are picked through model.t from a Chinese and an English text.
 */
@Composable
internal fun ProfileEditorCancelLabel(model: InoriModel) = Text(model.t("取消", "Cancel"))

@Composable
internal fun ProfileEditorSaveLabel(model: InoriModel) = Text(model.t("保存", "Save"))
