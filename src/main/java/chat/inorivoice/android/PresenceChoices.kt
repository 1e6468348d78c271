/*
 * Draws a small presence indicator and a radio-style list of presence options for the current
 * user. PresenceDot paints a disc in the surface colour, a smaller disc in the status colour, and
 * a cutout that depends on the status. PresenceChoices builds the option list, marks the row whose
 * value equals the own user's stored status, and calls setPresence only while the collection
 * surface reports itself current.
 */
package chat.inorivoice.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun PresenceDot(status: String, label: String, modifier: Modifier = Modifier) {
    // The surface colour is used both for the outer ring and for the cutouts, so the marks look
    // punched through to the background.
    val background = MaterialTheme.colorScheme.surface
    // Any status not listed falls back to grey; "reconnecting" shares the idle colour but gets no
    // crescent, because only "idle" draws one below.
    val color = when (status) {
        "online" -> Color(0xFF23A55A)
        "reconnecting", "idle" -> Color(0xFFE7AD42)
        "dnd" -> Color(0xFFDA373C)
        else -> Color(0xFF80848E)
    }
    Canvas(
        modifier
            .size(16.dp)
            .semantics { contentDescription = label },
    ) {
        // The full-size background disc leaves a 2dp border around the status disc: on the 16dp
        // canvas the outer radius is 8dp and the inner radius is 6dp.
        drawCircle(color = background)
        drawCircle(color = color, radius = size.minDimension / 2f - 2.dp.toPx())
        if (status == "idle") {
            // An offset circle overlapping the upper left of the disc carves a crescent; on 16dp
            // it has a radius of about 3.4dp and is centred near (5.8dp, 5.8dp).
            drawCircle(
                color = background,
                radius = size.minDimension * 0.21f,
                center = Offset(size.width * 0.36f, size.height * 0.36f),
            )
        }
        if (status == "dnd") {
            // A centred horizontal bar running from 32% to 68% of the width, which is about 5.1dp
            // to 10.9dp on the 16dp canvas.
            drawLine(
                color = background,
                start = Offset(size.width * 0.32f, size.height / 2f),
                end = Offset(size.width * 0.68f, size.height / 2f),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        if (status == "offline") {
            // A centred hole with a radius of 18%, about 2.9dp, turns the disc into a ring.
            drawCircle(color = background, radius = size.minDimension * 0.18f)
        }
    }
}

@Composable
internal fun PresenceChoices(model: InoriModel) {
    val surface = rememberMessageCollectionSurface(model, "presence-choices")
    // The option order is fixed, and "idle" is offered only when the model supports manual idle.
    val choices = buildList {
        add("online" to model.t("在线", "Online"))
        if (model.manualIdlePresenceSupported) {
            add("idle" to model.t("离开", "Idle"))
        }
        add("offline" to model.t("离线（隐身）", "Offline (invisible)"))
        add("dnd" to model.t("勿扰", "Do not disturb"))
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            model.t("在线状态", "Presence"),
            style = MaterialTheme.typography.titleSmall,
        )
        choices.forEach { (value, label) ->
            val selected = s(model.user(model.ownId), "status") == value
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = {
                            if (surface.current() &&
                                (value != "idle" || model.manualIdlePresenceSupported)
                            ) {
                                // Passes the check itself rather than its result, so setPresence
                                // gets a callable that reports the surface state at the moment it
                                // is invoked.
                                model.setPresence(value, surface::current)
                            }
                        },
                    )
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot's own description is cleared so screen readers announce the label only
                // once, through the Text.
                PresenceDot(
                    status = value,
                    label = label,
                    modifier = Modifier.clearAndSetSemantics {},
                )
                Text(
                    label,
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                )
                // With a null onClick the whole Row takes the tap; the RadioButton only shows the
                // state.
                RadioButton(selected = selected, onClick = null)
            }
        }
        Text(
            model.t(
                "离线时仍可聊天；勿扰时消息照常接收，不播放普通通知。",
                "Invisible keeps you connected. Do not disturb silences message alerts.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
