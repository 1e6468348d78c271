/*
 * Encodes a channel's sort position as a key of the form order:category:id, where 0 means no
 * category; parse reverses this and turns 0 or negative categories back into null.
 */
package chat.inorivoice.android

internal data class ChannelOrderRow(val id: Int, val categoryId: Int?) {
    val key: String
        get() = "order:${categoryId ?: 0}:$id"

    companion object {
        fun parse(key: String): ChannelOrderRow? {
            if (!key.startsWith("order:")) return null
            val category = key.substringAfter(':').substringBefore(':').toIntOrNull() ?: return null
            val channel = key.substringAfterLast(':').toIntOrNull() ?: return null
            return ChannelOrderRow(channel, category.takeIf { it > 0 })
        }
    }
}
