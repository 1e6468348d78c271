/*
 * Renders an editing card for one profile image slot (avatar or banner), with a title, a preview
 * of the current image, and buttons to change or remove it. The caller owns the shared
 * MutableState fields (busy, change, pickerRequest, failure, pickerFailed), so this card and other
 * code observe the same values. The change button hands the launcher and all of that state to
 * pick. The remove button only records a pending ProfileImageChange. Both buttons stay disabled
 * while any operation is pending, so the card starts at most one action at a time.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

internal class ProfileImagesContent(
    private val slot: ProfileImageSlot,
    private val model: InoriModel,
    private val user: JSONObject,
    private val context: Context,
    private val surface: MessageCollectionSurface,
    private val owner: Int,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val change: MutableState<ProfileImageChange?>,
    private val pickerFailed: MutableState<Boolean>,
    private val failure: MutableState<String>,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pickerRequest: MutableState<((Uri) -> Unit)?>,
) {
    /**
     * Reads its state directly from the MutableState fields during composition, so any write to
     * busy, pickerRequest or change recomposes this content and re-evaluates the enabled flags
     * below.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                label(
                    model,
                    slot,
                ),
                style = MaterialTheme.typography.titleSmall,
            )
            // The avatar slot uses the shared Avatar composable, while every other slot is treated
            // as a wide banner image.
            if (slot == ProfileImageSlot.Avatar) {
                Avatar(
                    model,
                    user,
                    56,
                    false,
                )
            } else {
                // If the slot's JSON object is missing or fileUrl yields null, no preview is drawn
                // and the buttons sit directly under the title.
                fileUrl(
                    user.optJSONObject(slot.field),
                )?.let {
                    // The banner fills the card width at a 3:1 ratio and is cropped to fit, so a
                    // 300dp-wide card shows a 100dp-tall strip whatever the source size.
                    AsyncImage(
                        imageRequest(
                            context,
                            model,
                            it,
                        ),
                        null,
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(
                                3f,
                            ),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            FlowRow(
                horizontalArrangement =
                    Arrangement.spacedBy(
                        8.dp,
                    ),
            ) {
                // The button is enabled only when nothing is in progress: e.g. busy false but a
                // picker request still waiting gives false.
                val uploadEnabled =
                    !busy.value &&
                        pickerRequest.value ==
                        null &&
                        change.value ==
                        null
                // The click lambda is rebuilt only when one of these keys changes, which avoids
                // allocating a new callback on every recomposition.
                val upload =
                    remember(
                        surface,
                        model,
                        owner,
                        token,
                        busy,
                        change,
                        pickerFailed,
                        failure,
                        picker,
                        slot,
                    ) {
                        {
                            // pick receives the launcher together with every shared state holder,
                            // so it can start the system picker and later report busy, failure or
                            // the resulting change.
                            pick(
                                model,
                                owner,
                                picker,
                                surface,
                                token,
                                busy,
                                pickerRequest,
                                change,
                                pickerFailed,
                                failure,
                                slot,
                            )
                        }
                    }
                TextButton(
                    upload,
                    enabled = uploadEnabled,
                ) {
                    // The label and the model.t pair are chosen by slot, so the same card text
                    // serves both avatar and banner.
                    Text(
                        if (slot == ProfileImageSlot.Avatar) {
                            model.t(
                                "更换头像",
                                "Change avatar",
                            )
                        } else {
                            model.t(
                                "更换横幅",
                                "Change banner",
                            )
                        },
                    )
                }
                // Removal is offered only when the user JSON actually holds an object under this
                // slot's field, so there is nothing to remove otherwise.
                if (user.optJSONObject(
                        slot.field,
                    ) !=
                    null
                ) {
                    val removeEnabled =
                        !busy.value &&
                            pickerRequest.value ==
                            null &&
                            change.value ==
                            null
                    // user is among the keys, so when a new user object arrives the lambda is
                    // rebuilt and reads that user's current image rather than a stale one.
                    val remove =
                        remember(
                            surface,
                            model,
                            owner,
                            token,
                            failure,
                            change,
                            slot,
                            user,
                        ) {
                            {
                                // Nothing is recorded unless current confirms that this surface,
                                // owner and token still match the model, so a click from an
                                // outdated screen has no effect.
                                if (
                                    isCurrent(
                                        surface,
                                        model,
                                        owner,
                                        token,
                                    )
                                ) {
                                    // Clears any earlier error message so it does not stay visible
                                    // next to the new pending change.
                                    failure.value = ""
                                    val old =
                                        user.optJSONObject(
                                            slot.field,
                                        )
                                    // A change with a null new image and the old image's id (or
                                    // null if id finds none) marks a removal. Because change
                                    // becomes non-null, both buttons disable until it is cleared.
                                    change.value =
                                        ProfileImageChange(
                                            slot,
                                            null,
                                            old?.let {
                                                id(
                                                    it,
                                                )
                                            },
                                        )
                                }
                            }
                        }
                    TextButton(
                        remove,
                        enabled = removeEnabled,
                    ) {
                        Text(
                            if (slot == ProfileImageSlot.Avatar) {
                                model.t(
                                    "移除头像",
                                    "Remove avatar",
                                )
                            } else {
                                model.t(
                                    "移除横幅",
                                    "Remove banner",
                                )
                            },
                        )
                    }
                }
            }
        }
    }

}
