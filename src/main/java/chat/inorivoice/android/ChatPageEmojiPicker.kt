/*
 * Renders the emoji picker at the height held in emojiHeight. It connects search opening,
 * spoiler-mode detection and emoji insertion to the shared composer state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
internal fun ChatPageEmojiPicker(
    model: InoriModel,
    emojiSearch: MutableState<Boolean>,
    emojiPicker: MutableState<Boolean>,
    spoilerBinding: ComposerSpoilerBinding,
    emojiHeight: MutableState<Dp>,
) {
    EmojiPickerContent(
        m = model,
        modifier = Modifier.height(emojiHeight.value),
        close = remember(emojiPicker) {
            { emojiPicker.value = false }
        },
        openSearch = remember(emojiSearch) {
            { emojiSearch.value = true }
        },
        isCurrent = remember(emojiPicker, spoilerBinding) {
            {
                // Spoiler mode needs the picker to be open and current() to return true.
                // Short-circuiting skips current() whenever the picker is closed.
                emojiPicker.value &&
                    spoilerBinding.current()
            }
        },
        choose = remember(model, spoilerBinding, emojiPicker) {
            { emoji: String ->
                insertEmoji(spoilerBinding, model, emojiPicker, emoji)
            }
        },
    )
}
