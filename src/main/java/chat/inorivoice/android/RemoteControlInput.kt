/*
 * Turns view-space pointer, button, wheel, key and text input into sequenced JSON messages and
 * passes each one, wrapped in a one-element array, to send. A geometry frame must be accepted
 * before any positioned event can go out, and its generation is stamped on those events as
 * geomGen. Held buttons and keys are tracked so they can be released on a geometry change, on
 * release or on close. The first failed send ends the instance for good, clears the held sets and
 * calls failed; after that every method returns false.
 */
package chat.inorivoice.android

import org.json.JSONArray
import org.json.JSONObject

class RemoteControlInput(
    private val caps: Set<String>,
    private val send: (JSONArray) -> Boolean,
    private val failed: () -> Unit,
) {
    private data class Geometry(val generation: Long, val width: Double, val height: Double)

    private var geometry: Geometry? = null
    /**
     * Advances for every message, including one whose send then fails.
     */
    private var sequence = 0L
    /**
     * Advances only for non-pointer messages, so pointer moves raise sequence but leave this
     * counter unchanged.
     */
    private var reliable = 0L
    private var ended = false
    private val buttons = linkedSetOf<String>()
    /**
     * Keyed by scan and extended flag, so a plain key and an extended key with the same scan are
     * held separately.
     */
    private val keys = linkedSetOf<Pair<Int, Boolean>>()

    fun geometry(frame: JSONObject): Boolean {
        if (ended || frame.opt("k") != "geom") return false
        // The generation must be a whole number above the current one (above 0 for the first
        // frame) and at most MAX_SAFE_INTEGER; for example 3.5 becomes 3 through toLong, and 3.0
        // != 3.5 rejects it.
        val generation = frame.opt("gen") as? Number ?: return false
        val value = generation.toLong()
        val current = geometry
        if (
            value <= (current?.generation ?: 0L) ||
            value > MAX_SAFE_INTEGER ||
            value.toDouble() != generation.toDouble()
        ) return false
        val source = frame.optJSONObject("captured") ?: return false
        val width = source.opt("w") as? Number
        val height = source.opt("h") as? Number
        val rawWidth = width?.toDouble() ?: return false
        val rawHeight = height?.toDouble() ?: return false
        if (!rawWidth.isFinite() || !rawHeight.isFinite() || rawWidth <= 0.0 || rawHeight <= 0.0) return false
        // Held buttons are released while the old geometry is still set, so their up events carry
        // the old generation; if one of those sends fails, the instance has ended and the next
        // check refuses the new geometry.
        releaseButtons()
        if (ended) return false
        geometry = Geometry(value, rawWidth, rawHeight)
        return true
    }

    // Maps a view position to normalized coordinates inside the letterboxed captured area.
    private fun point(x: Float, y: Float, width: Int, height: Int): JSONObject? {
        val current = geometry ?: return null
        if (!ended && "mouse" in caps && x.isFinite() && y.isFinite() && width > 0 && height > 0) {
            // Fits the captured area inside the view and centres it; for a 1000x500 view and
            // 1920x1080 capture, scale is min(0.521, 0.463) = 0.463, content is 888.9x500, and a
            // touch at x = 500 gives contentX = 444.4, so x = 0.5.
            val scale = minOf(width.toDouble() / current.width, height.toDouble() / current.height)
            val contentWidth = current.width * scale
            val contentHeight = current.height * scale
            val contentX = x.toDouble() - (width.toDouble() - contentWidth) / 2
            val contentY = y.toDouble() - (height.toDouble() - contentHeight) / 2
            // Touches in the bars outside the content give null.
            if (contentX in 0.0..contentWidth && contentY in 0.0..contentHeight) {
                return obj("x" to contentX / contentWidth, "y" to contentY / contentHeight)
            }
        }
        return null
    }

    private fun emit(kind: String, payload: JSONObject, positioned: Boolean = false): Boolean {
        if (ended) return false
        val message = obj("k" to kind, "seq" to ++sequence, "enc" to "plain", "p" to payload)
        if (positioned) message.put("geomGen", checkNotNull(geometry).generation)
        if (kind != "pointer") message.put("reliableSeq", ++reliable)
        // A send that throws is treated the same as one that returns false.
        val ok = runCatching { send(JSONArray().put(message)) }.getOrDefault(false)
        if (!ok) {
            ended = true
            buttons.clear()
            keys.clear()
            failed()
        }
        return ok
    }

    fun move(x: Float, y: Float, width: Int, height: Int): Boolean {
        val payload = point(x, y, width, height) ?: return false
        return emit("pointer", payload, true)
    }

    fun button(name: String, down: Boolean, x: Float, y: Float, width: Int, height: Int): Boolean {
        if (ended || "mouse" !in caps || geometry == null) return false
        if (name !in setOf("left", "right", "middle", "back", "forward")) return false
        val payload = point(x, y, width, height)
        // A press needs a point inside the content and a button not already held; a release needs
        // only that the button is held, and it carries no coordinates when the point falls
        // outside.
        if (down && (payload == null || name in buttons) || !down && name !in buttons) return false
        return (payload ?: JSONObject()).put("btn", name).put("down", down).let { event ->
            if (!emit("button", event, true)) return false
            if (down) buttons.add(name) else buttons.remove(name)
            true
        }
    }

    fun wheel(dx: Int, dy: Int, x: Float, y: Float, width: Int, height: Int): Boolean {
        if (dx == 0 && dy == 0) return false
        val payload = point(x, y, width, height) ?: return false
        return emit("wheel", payload.put("dx", dx).put("dy", dy).put("precise", true), true)
    }

    fun key(scan: Int, extended: Boolean, down: Boolean, modifiers: Int = 0): Boolean {
        val key = scan to extended
        // A release for a key that is not held is refused; a repeated press is sent again, and
        // adding it to the set a second time changes nothing.
        if (ended || "keyboard" !in caps || scan !in 1..255 || !down && key !in keys) return false
        return obj("key" to scan, "down" to down, "mods" to (modifiers and 0x0f)).let { event ->
            if (extended) event.put("prefix", "e0")
            if (!emit("key", event)) return false
            if (down) keys.add(key) else keys.remove(key)
            true
        }
    }

    // Sends the text in chunks of at most 4096 UTF-8 bytes without splitting code points.
    fun text(value: String): Boolean {
        if (ended || "text" !in caps || value.isEmpty() || value.toByteArray().size > 16384) return false
        var chunk = StringBuilder()
        var bytes = 0
        for (codePoint in value.codePoints().toArray()) {
            val scalar = String(Character.toChars(codePoint))
            val encoded = scalar.toByteArray().size
            // With 2000 three-byte characters, 1365 fit in 4095 bytes; the next would reach 4098,
            // so that chunk goes out and the remaining 1905 bytes follow. If an earlier chunk
            // fails, the chunks already sent stay sent and false is returned.
            if (bytes + encoded > 4096) {
                if (!emit("text", obj("utf8" to chunk.toString()))) return false
                chunk = StringBuilder()
                bytes = 0
            }
            chunk.append(scalar)
            bytes += encoded
        }
        return chunk.isEmpty() || emit("text", obj("utf8" to chunk.toString()))
    }

    fun releaseButtons() {
        for (button in buttons.toList()) {
            // Stops at the first failed send, because that ends the instance; the set is cleared
            // either way.
            if (!emit("button", obj("btn" to button, "down" to false), true)) break
        }
        buttons.clear()
    }

    fun release() {
        releaseButtons()
        // Key releases go through key(), so they are sent with no modifiers.
        for ((scan, extended) in keys.toList()) if (!key(scan, extended, false)) break
        keys.clear()
    }

    fun close() {
        // Releasing first lets held buttons and keys go up before input is refused; a second close
        // sends nothing.
        if (!ended) release()
        ended = true
    }

    private companion object {
        /**
         * The largest integer a double holds exactly, 2^53 - 1.
         */
        const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L
    }
}
