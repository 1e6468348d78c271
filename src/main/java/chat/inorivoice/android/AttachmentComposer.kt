/*
 * Provides the chat composer's multi-line text field, and routes clipboard and received content
 * URIs to an attachment callback instead of inserting them as text. The field's own state holds
 * the text, and lastReported links it to the caller's value, so outside changes are applied and
 * the field's own edits are not echoed back. A change to the text goes out once, through
 * userEdited and onChange; the selection is reported on every change. An optional spoiler binding
 * can read the text and selection, and can replace both while the composer is active. Mention
 * ranges are painted behind the text using the latest text layout, shifted by the scroll offset.
 */
package chat.inorivoice.android

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The text field you type into ([AttachmentComposer]). Calls [onChange] with the
 * full new text on every edit.
 *
 * It unifies a few composer-level affordances:
 *  - a [placeholder] hint while the field is empty
 *  - content:// attachments from the clipboard via Ctrl+V, Shift+Insert and the
 *    Paste menu, and from the content receiver.
 *  - edit-last on ArrowUp when the field is empty and no modifier key is held.
 *
 * Scrolls internally once it passes 5 lines.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun AttachmentComposer(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    onAttachment: (Uri) -> Unit,
    modifier: Modifier = Modifier,
    fontSize: Float = 15f,
    editLast: () -> Boolean = { false },
    spoilerBinding: ComposerSpoilerBinding? = null,
    userEdited: (String, String) -> Unit = { _, _ -> },
    selectionChanged: (ComposerSpoilerBinding.Snapshot?) -> Unit = {},
    mentions: List<Mention> = emptyList(),
) {
  // The field owns selection/IME/composition details. `value` is the source of
  // truth and is re-applied only when it differs from what this field last
  // reported (i.e. a genuine outside change, not the echo of our own typing).
  val field = rememberTextFieldState(value)
  // This scroll state is shared by BasicTextField and the highlight drawing, which offsets by its
  // value.
  val scroll = rememberScrollState()
  // Holds the getter last passed to onTextLayout; the highlight drawing reads it.
  val layout = remember { mutableStateOf<(() -> TextLayoutResult?)?>(null) }
  val mentionColor = MaterialTheme.colorScheme.primaryContainer
  // State-backed references are required by the adapters outside composition.
  val valueChanged = rememberUpdatedState(onChange)
  val attach = rememberUpdatedState(onAttachment)
  val arrowUp = rememberUpdatedState(editLast)
  val editedText = rememberUpdatedState(userEdited)
  val selectionUpdate = rememberUpdatedState(selectionChanged)
  val hasFocus = remember { mutableStateOf(false) }
  // Text last sent out or received from the caller; the value effect, the text flow and the
  // spoiler write all compare against it and update it.
  val lastReported = remember { mutableStateOf(value) }

  // Lets the spoiler binding read the field and rewrite it while this composer
  // is active.
  DisposableEffect(field, spoilerBinding) {
    // The read side gives the binding a snapshot of the current text and selection.
    spoilerBinding?.read = {
      ComposerSpoilerBinding.Snapshot(
          field.text.toString(),
          field.selection,
      )
    }
    // The write side acts as a compare-and-set: it applies only when the binding reports current()
    // and the field still holds exactly the expected text and selection, and it returns whether it
    // wrote.
    spoilerBinding?.write = { expected, text, selection ->
      if (spoilerBinding.current() &&
          field.text.toString() == expected.text &&
          field.selection == expected.selection) {
        field.edit {
          replace(0, length, text)
          this.selection = selection
        }
        // Marked as reported so the flow below doesn't treat it as a user edit.
        lastReported.value = text
        // The rewrite reaches the caller through onChange only, so userEdited is not called for
        // it.
        valueChanged.value(text)
        true
      } else {
        // The binding is inactive or the field changed since the snapshot.
        false
      }
    }
    onDispose {
      spoilerBinding?.read = null
      spoilerBinding?.write = null
    }
  }

  // Example: the user types "ab", the flow records "ab", and the caller echoes "ab", so nothing is
  // rewritten; if the caller then sets "", it differs from both, so the field is replaced and the
  // flow later sees "" equal to lastReported and reports nothing.
  LaunchedEffect(value) {
    if (value != lastReported.value && value != field.text.toString()) {
      field.edit {
        replace(0, length, value)
      }
    }
    // Updated even when no edit happened, so later flow emissions compare against the caller's
    // latest text.
    lastReported.value = value
  }

  // Each text change is reported once; the selection is reported only while
  // the field is focused.
  LaunchedEffect(field) {
    // Pairs text and selection with focus; distinctUntilChanged drops repeats, so a cursor move or
    // a focus change still emits while an unchanged pair does not.
    snapshotFlow {
          ComposerSpoilerBinding.Snapshot(field.text.toString(), field.selection) to
              hasFocus.value
        }
        .distinctUntilChanged()
        .collect { (snapshot, focused) ->
          if (snapshot.text != lastReported.value) {
            // userEdited gets the previous text first, then the new text, before lastReported
            // moves on.
            editedText.value(lastReported.value, snapshot.text)
            lastReported.value = snapshot.text
            valueChanged.value(snapshot.text)
          }
          // Runs on every emission, even when the text did not change; null tells the listener the
          // field is not focused.
          selectionUpdate.value(if (focused) snapshot else null)
        }
  }

  val receiveMedia = remember {
    ReceiveContentListener { transferable ->
      transferable.consume { item ->
        val uri = item.uri
        // Only content-scheme URIs are taken by the consume lambda; any other item is left in what
        // consume returns, for the field's default handling.
        if (uri?.scheme == "content") {
          attach.value(uri)
          true
        } else {
          false
        }
      }
    }
  }
  // This context gives pasteAttachments access to the clipboard service.
  val androidContext = LocalContext.current
  val systemToolbar = LocalTextToolbar.current
  // Text and media share Paste; Cut and Copy remain ordinary text operations.
  val toolbar =
      object : TextToolbar by systemToolbar {
        @Suppress("DEPRECATION")
        override fun showMenu(
            rect: Rect,
            onCopyRequested: (() -> Unit)?,
            onPasteRequested: (() -> Unit)?,
            onCutRequested: (() -> Unit)?,
            onSelectAllRequested: (() -> Unit)?,
        ) {
          // Copy, Cut and Select All pass through unchanged; Paste first tries clipboard
          // attachments and falls back to the text paste only when none were found and a paste
          // callback was given.
          systemToolbar.showMenu(
              rect,
              onCopyRequested,
              {
                if (!androidContext.pasteAttachments(attach.value) &&
                    onPasteRequested != null) {
                  onPasteRequested()
                }
              },
              onCutRequested,
              onSelectAllRequested,
          )
        }
      }
  val decorator =
      TextFieldDecorator { inner ->
        Box(
          Modifier.drawBehind {
            // Paint the mention highlights from the field's current layout,
            // skipping a layout that doesn't match the current text.
            val result = layout.value?.invoke()
            // The layout can lag behind the text, and ranges measured on stale text would be
            // misplaced, so nothing is drawn until they match.
            if (result == null ||
                result.layoutInput.text.text != field.text.toString()) {
              return@drawBehind
            }
            if (mentions.isEmpty()) return@drawBehind
            val width = size.width
            val height = size.height
            // Canvas state and draw size are saved so the finally blocks restore them even if the
            // path drawing throws.
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
              // Clips to the box, then shifts by the negative scroll offset so content-space paths
              // line up with visible text; with scroll at 30 px, a mention on content row y = 40
              // is drawn at y = 10.
              drawContext.transform.clipRect(0f, 0f, width, height, ClipOp.Intersect)
              val scrollPx = -scroll.value.toFloat()
              drawContext.transform.translate(0f, scrollPx)
              try {
                // Each range's start and end are taken as character offsets for getPathForRange on
                // the current layout.
                composerMentionRanges(field.text.toString(), mentions).forEach {
                    range ->
                  drawPath(result.getPathForRange(range.start, range.end),
                      color = mentionColor)
                }
              } finally {
                // Undoes the scroll shift before the canvas is restored.
                drawContext.transform.translate(0f, -scrollPx)
              }
            } finally {
              drawContext.canvas.restore()
              drawContext.size = previousSize
            }
          }
        ) {
          // The placeholder is composed before inner(), so the field's text and cursor are drawn
          // on top of it.
          if (field.text.length == 0) {
            Text(
              placeholder,
              style = MaterialTheme.typography.bodyLarge.copy(
                  // sp so it scales with system font-size accessibility settings.
                  fontSize = fontSize.sp,
                  lineHeight = (fontSize * 1.45f).sp,
              ),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
          inner()
        }
      }

  // The field shows the wrapped toolbar, so its Paste goes through the attachment check.
  CompositionLocalProvider(LocalTextToolbar provides toolbar) {
  BasicTextField(
      state = field,
      modifier = modifier
        .onFocusChanged { hasFocus.value = it.isFocused }
        .onPreviewKeyEvent { event ->
          if (event.type == KeyEventType.KeyDown) {
            // Up on an empty field with no modifiers is consumed only if editLast returns true;
            // Ctrl+V and Shift+Insert are consumed only when the clipboard held content URIs,
            // otherwise the normal text paste runs.
            if (event.key == Key.DirectionUp &&
                field.text.isEmpty() &&
                !event.isCtrlPressed &&
                !event.isAltPressed &&
                !event.isShiftPressed &&
                !event.isMetaPressed) {
              arrowUp.value()
            } else {
              (event.isCtrlPressed && event.key == Key.V ||
                  event.isShiftPressed && event.key == Key.Insert) &&
                  androidContext.pasteAttachments(attach.value)
            }
          } else {
            // Key-up and other event types are never consumed here.
            false
          }
        }
        .contentReceiver(receiveMedia)
        .heightIn(min = 44.dp)
        .padding(horizontal = 6.dp, vertical = 12.dp),
      textStyle = MaterialTheme.typography.bodyLarge.copy(
          color = MaterialTheme.colorScheme.onSurface,
          fontSize = fontSize.sp,
          lineHeight = (fontSize * 1.45f).sp,
      ),
      // Caps at 5 lines then scrolls.
      lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 5),
      onTextLayout = { layout.value = it },
      cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
      decorator = decorator,
      scrollState = scroll,
  )
  }
}

/**
 * Returns true when at least one content URI was passed on; with no primary clip, it returns false
 * without calling anything.
 */
private fun Context.pasteAttachments(onAttachment: (Uri) -> Unit): Boolean {
  val clip = getSystemService(ClipboardManager::class.java)?.primaryClip ?: return false
  val media =
      (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }.filter { it.scheme == "content" }
  media.forEach(onAttachment)
  return media.isNotEmpty()
}
