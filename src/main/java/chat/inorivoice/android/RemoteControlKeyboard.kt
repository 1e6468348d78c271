/*
 * Translates hardware key events into scan-code key messages for a RemoteControlInput, with
 * modifier bits taken from the event's meta state. Soft-keyboard events and actions other than
 * down and up are ignored. Ctrl+Alt+D is handled locally: its press releases held input, makes
 * this handler refuse further events and calls stop. Keys missing from the scan table return false
 * and stay unhandled here.
 */
package chat.inorivoice.android

import android.view.KeyEvent

class RemoteControlKeyboard(private val input: RemoteControlInput, private val stop: () -> Unit) {
    private var ended = false
    fun handle(event: KeyEvent): Boolean {
        // Any action other than down or up is returned as unhandled.
        if (ended || event.flags and KeyEvent.FLAG_SOFT_KEYBOARD != 0 ||
            event.action !in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        ) return false
        val down = event.action == KeyEvent.ACTION_DOWN
        // Shift, Ctrl, Alt and Meta set bits 1, 2, 4 and 8; the exit shortcut below matches only
        // exactly 6, so Ctrl+Alt+Shift+D gives 7 and is forwarded like any other key.
        val modifiers = (if (event.isShiftPressed) 1 else 0) or
            (if (event.isCtrlPressed) 2 else 0) or
            (if (event.isAltPressed) 4 else 0) or
            (if (event.isMetaPressed) 8 else 0)
        // Ctrl+Alt+D ends remote control.
        if (event.keyCode == KeyEvent.KEYCODE_D && modifiers == 6) {
            // Only the press closes and stops, while the release is still consumed so neither
            // event reaches the input.
            if (down) {
                close()
                stop()
            }
            return true
        }
        val scan = scans[event.keyCode] ?: return false
        // Returns whether the message was sent, so a release for a key the input never saw pressed
        // gives false.
        return input.key(scan.first, scan.second, down, modifiers)
    }
    /**
     * Also releases held mouse buttons, since RemoteControlInput.release covers both.
     */
    fun release() = input.release()
    fun close() {
        // The input itself is left open; only this handler stops accepting events.
        if (!ended) release()
        ended = true
    }
    companion object {
        // Android key code to scan code and whether it needs the extended prefix.
        private val scans = buildMap {
            // Relies on the letter key codes running consecutively from A to Z, so index 0 is A
            // and index 25 is Z.
            listOf(30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50, 49, 24, 25, 16, 19, 31,
                20, 22, 47, 17, 45, 21, 44).forEachIndexed { index, scan ->
                    put(KeyEvent.KEYCODE_A + index, scan to false)
                }
            // Digit key codes run in order from 0 to 9, so the first entry belongs to 0.
            listOf(11, 2, 3, 4, 5, 6, 7, 8, 9, 10).forEachIndexed { index, scan ->
                put(KeyEvent.KEYCODE_0 + index, scan to false)
            }
            listOf(59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 87, 88).forEachIndexed { index, scan ->
                put(KeyEvent.KEYCODE_F1 + index, scan to false)
            }
            // Number-pad digits share scan values with navigation keys in the extended table
            // below, and only the extended flag tells them apart.
            listOf(82, 79, 80, 81, 75, 76, 77, 71, 72, 73).forEachIndexed { index, scan ->
                put(KeyEvent.KEYCODE_NUMPAD_0 + index, scan to false)
            }
            listOf(
                KeyEvent.KEYCODE_ESCAPE to 1,
                KeyEvent.KEYCODE_MINUS to 12,
                KeyEvent.KEYCODE_EQUALS to 13,
                KeyEvent.KEYCODE_DEL to 14,
                KeyEvent.KEYCODE_TAB to 15,
                KeyEvent.KEYCODE_LEFT_BRACKET to 26,
                KeyEvent.KEYCODE_RIGHT_BRACKET to 27,
                KeyEvent.KEYCODE_ENTER to 28,
                KeyEvent.KEYCODE_CTRL_LEFT to 29,
                KeyEvent.KEYCODE_SEMICOLON to 39,
                KeyEvent.KEYCODE_APOSTROPHE to 40,
                KeyEvent.KEYCODE_GRAVE to 41,
                KeyEvent.KEYCODE_SHIFT_LEFT to 42,
                KeyEvent.KEYCODE_BACKSLASH to 43,
                KeyEvent.KEYCODE_COMMA to 51,
                KeyEvent.KEYCODE_PERIOD to 52,
                KeyEvent.KEYCODE_SLASH to 53,
                KeyEvent.KEYCODE_SHIFT_RIGHT to 54,
                KeyEvent.KEYCODE_NUMPAD_MULTIPLY to 55,
                KeyEvent.KEYCODE_ALT_LEFT to 56,
                KeyEvent.KEYCODE_SPACE to 57,
                KeyEvent.KEYCODE_CAPS_LOCK to 58,
                KeyEvent.KEYCODE_SCROLL_LOCK to 70,
                KeyEvent.KEYCODE_NUMPAD_SUBTRACT to 74,
                KeyEvent.KEYCODE_NUMPAD_ADD to 78,
                KeyEvent.KEYCODE_NUMPAD_DOT to 83,
            ).forEach { (key, scan) -> put(key, scan to false) }
            // These entries are sent with the e0 prefix, and several share a scan value with a
            // plain entry, such as numpad Enter and Enter at 28.
            listOf(
                KeyEvent.KEYCODE_NUMPAD_ENTER to 28,
                KeyEvent.KEYCODE_CTRL_RIGHT to 29,
                KeyEvent.KEYCODE_NUMPAD_DIVIDE to 53,
                KeyEvent.KEYCODE_SYSRQ to 55,
                KeyEvent.KEYCODE_ALT_RIGHT to 56,
                KeyEvent.KEYCODE_NUM_LOCK to 69,
                KeyEvent.KEYCODE_MOVE_HOME to 71,
                KeyEvent.KEYCODE_DPAD_UP to 72,
                KeyEvent.KEYCODE_PAGE_UP to 73,
                KeyEvent.KEYCODE_DPAD_LEFT to 75,
                KeyEvent.KEYCODE_DPAD_RIGHT to 77,
                KeyEvent.KEYCODE_MOVE_END to 79,
                KeyEvent.KEYCODE_DPAD_DOWN to 80,
                KeyEvent.KEYCODE_PAGE_DOWN to 81,
                KeyEvent.KEYCODE_INSERT to 82,
                KeyEvent.KEYCODE_FORWARD_DEL to 83,
                KeyEvent.KEYCODE_META_LEFT to 91,
                KeyEvent.KEYCODE_META_RIGHT to 92,
            ).forEach { (key, scan) -> put(key, scan to true) }
        }
    }
}
