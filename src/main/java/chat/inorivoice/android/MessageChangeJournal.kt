/*
 * Keeps a short-lived journal of message edits, deletes, attachment lists and reply counts, so
 * that rows fetched asynchronously can be corrected for changes that arrived while the fetch was
 * running. A caller opens a read with begin, loads rows, passes the revision from that pair as
 * since to reconcile, then calls end. Every change bumps revision. Entries are stored only while
 * at least one read is open, and end prunes them once no open read could still need them.
 * Listeners and attachment watches are notified on every record, whether or not a read is open.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

internal class MessageChangeJournal {
    private data class Change(val revision: Long, val channel: Int, val row: JSONObject?, val isNew: Boolean)
    private data class FieldChange<T>(val revision: Long, val channel: Int, val value: T)
    /**
     * Rises by one on every record, recordAttachments, recordReplyCount, invalidateChannel and
     * clear; reconcile treats entries above since as newer than the fetched rows.
     */
    var revision = 0L
        private set
    private var ticket = 0L
    /**
     * Keyed by message id only, so a later change to the same id replaces the earlier one; the
     * channel is compared separately when entries are read.
     */
    private val changes = linkedMapOf<Int, Change>()
    private val attachmentChanges = linkedMapOf<Int, FieldChange<JSONArray>>()
    private val replyCounts = linkedMapOf<Int, FieldChange<Int>>()
    /**
     * Maps each open read's ticket to the revision at which it began.
     */
    private val reads = linkedMapOf<Long, Long>()
    private val listeners = linkedSetOf<(Int, Int, JSONObject?) -> Unit>()
    private val attachmentListeners = linkedSetOf<(Int, Int, JSONArray) -> Unit>()
    private val attachmentWatches = linkedSetOf<AttachmentWatch>()

    internal fun subscribe(listener: (Int, Int, JSONObject?) -> Unit): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }

    internal fun subscribeAttachments(listener: (Int, Int, JSONArray) -> Unit): () -> Unit {
        attachmentListeners += listener
        return { attachmentListeners -= listener }
    }

    /** Registra un seguimiento del adjunto indicado por origin (mensaje, canal, archivo). */
    internal fun watchAttachment(origin: Triple<Int, Int, Int>): AttachmentWatch =
        AttachmentWatch(origin).also { attachmentWatches += it }

    internal fun unwatchAttachment(watch: AttachmentWatch) { attachmentWatches -= watch }

    /**
     * Returns (ticket, starting revision); the second value is what reconcile expects as since,
     * and the whole pair must be handed back to end. Example: at revision 7 after two earlier
     * tickets, this returns (3, 7).
     */
    fun begin(): Pair<Long, Long> {
        val read = ++ticket to revision
        reads[read.first] = read.second
        return read
    }

    fun end(read: Pair<Long, Long>) {
        reads.remove(read.first)
        // With no other open read the current revision is used, so every entry is dropped.
        // Example: open reads at 5 and 9 give oldest 5, which keeps only entries above 5.
        val oldest = reads.values.minOrNull() ?: revision
        changes.entries.removeAll { it.value.revision <= oldest }
        attachmentChanges.entries.removeAll { it.value.revision <= oldest }
        replyCounts.entries.removeAll { it.value.revision <= oldest }
    }

    fun record(channel: Int, id: Int, row: JSONObject?, isNew: Boolean = false) {
        revision += 1
        attachmentWatches.forEach { it.record(channel, id, row) }
        // Nothing is journaled while no read is open, because no fetch in progress could miss the
        // change.
        if (reads.isNotEmpty()) {
            val files = row?.completeAttachmentFiles()
            // Un attachment canonico reemplaza cualquier campo derivado
            // anterior. Un delete ya posee la verdad completa.
            if (row == null || files != null) attachmentChanges.remove(id)
            // Una fila que trae su propio replyCount sustituye el conteo
            // registrado aparte.
            if (row == null || row.opt("replyCount") is Number) replyCounts.remove(id)
            // An earlier entry from another channel is ignored and overwritten below.
            val previous = changes[id]?.takeIf { it.channel == channel }
            if (row != null && previous != null && files == null) {
                // Una actualizacion sin archivos completos conserva los archivos
                // y el estado isNew del cambio previo.
                previous.row?.let { old ->
                    changes[id] = Change(revision, channel, JSONObject(
                        (mergeMessageAttachmentUpdate(old, row) ?: row).toString()), previous.isNew)
                }
            } else {
                // Copying through toString keeps later changes to the caller's object out of the
                // journal.
                changes[id] = Change(
                    revision,
                    channel,
                    row?.let { JSONObject(it.toString()) },
                    isNew
                )
            }
        }
        // Iterating a copy lets a listener unsubscribe while it is being called.
        listeners.toList().forEach { it(channel, id, row) }
    }

    fun recordAttachments(channel: Int, id: Int, files: JSONArray) {
        revision += 1
        if (reads.isNotEmpty())
            // Replaces any earlier attachment entry for the id, whatever its channel.
            attachmentChanges[id] = FieldChange(revision, channel, JSONArray(files.toString()))
        attachmentWatches.forEach { it.recordFiles(channel, id, files) }
        attachmentListeners.toList().forEach { it(channel, id, files) }
    }

    fun recordReplyCount(channel: Int, id: Int, count: Int) {
        revision += 1
        // Unlike record, this notifies no listeners or watches.
        if (reads.isNotEmpty()) replyCounts[id] = FieldChange(revision, channel, count)
    }

    fun reconcile(
        channel: Int,
        parent: Int?,
        since: Long,
        rows: List<JSONObject>,
        includeNew: Boolean = true
    ): List<JSONObject> {
        // Rows sharing an id collapse to the last one.
        val byId = rows.associateBy { it.id() }.toMutableMap()
        changes.forEach { (id, change) ->
            if (change.channel != channel || change.revision <= since) return@forEach
            val row = change.row
            if (row == null) {
                byId.remove(id)
                return@forEach
            }
            // Solo se aplican cambios del mismo hilo; un parent nulo equivale a
            // la raiz (0).
            if (row.optInt("parentMessageId") != parent ?: 0) return@forEach
            // With includeNew false, the result keeps only messages already present in the fetched
            // rows.
            if (!includeNew && id !in byId) return@forEach
            // A change for a row missing from the page is added only if it was recorded as new or
            // carries complete files itself. Example: a non-new edit without files for id 42,
            // absent from rows, gives merge(null, row) = null and isNew is false, so 42 stays out.
            val merged = mergeMessageAttachmentUpdate(byId[id], row) ?: row.takeIf { change.isNew }
            if (merged != null) {
                byId[id] = merged
            }
        }

        fun <T> applyField(
            field: String,
            fieldChanges: MutableMap<Int, FieldChange<T>>
        ) {
            fieldChanges.forEach { (id, change) ->
                val row = byId[id]
                if (row != null && change.channel == channel && change.revision > since)
                    // Each update copies the row, so the caller's objects are left untouched.
                    byId[id] = JSONObject(row.toString()).put(field, change.value)
            }
        }

        // Field entries are applied on top of the row changes above, so a newer attachment list or
        // count wins over the row's own value.
        applyField("files", attachmentChanges)
        applyField("replyCount", replyCounts)
        // A reply whose target was deleted after since loses its embedded replyTo object but keeps
        // the target id in replyToMessageId. Results are ordered by createdAt, with ties broken by
        // id.
        return byId.values.map { row ->
            val replyId = row.optJSONObject("replyTo")?.id()
            val reply = replyId?.let(changes::get)
            if (replyId != null && reply != null && reply.channel == channel && reply.revision > since && reply.row == null)
                JSONObject(row.toString())
                    .put("replyToMessageId", replyId)
                    .put("replyTo", JSONObject.NULL)
            else row
        }.sortedWith(compareBy({ it.optLong("createdAt") }, { it.id() }))
    }

    /**
     * Also bumps revision once the channel's entries are gone.
     */
    fun invalidateChannel(channel: Int) {
        attachmentWatches.forEach { it.invalidateChannel(channel) }
        changes.entries.removeAll { it.value.channel == channel }
        attachmentChanges.entries.removeAll { it.value.channel == channel }
        replyCounts.entries.removeAll { it.value.channel == channel }
        revision += 1
    }

    /**
     * Forgets open reads too, so a later end for one of them just prunes against the current
     * revision.
     */
    fun clear(preserveAttachmentWatches: Boolean = false) {
        changes.clear()
        attachmentChanges.clear(); replyCounts.clear()
        reads.clear()
        if (!preserveAttachmentWatches) {
            attachmentWatches.forEach { it.invalidate() }
            attachmentWatches.clear()
        }
        revision += 1
    }

    /** Sigue un adjunto (mensaje, canal, archivo) y marca removed cuando deja
     * de existir. */
    internal class AttachmentWatch(val origin: Triple<Int, Int, Int>) {
        /**
         * Compose state, so UI that reads it recomposes when the watch flips; nothing here sets it
         * back to false.
         */
        var removed by mutableStateOf(false); private set

        /**
         * Only the watched message in the watched channel matters. A delete flags removal, a row
         * with complete files is checked like an attachment update, and a row without them changes
         * nothing.
         */
        fun record(channel: Int, messageId: Int, row: JSONObject?) {
            if (origin.first != messageId || origin.second != channel) return
            if (row == null) invalidate()
            else row.completeAttachmentFiles()?.let { recordFiles(channel, messageId, it) }
        }

        fun recordFiles(channel: Int, messageId: Int, files: JSONArray) {
            // An entry may wrap the file in a "file" object or be the file itself; removal is
            // flagged when no entry's id matches the third origin value.
            if (origin.first == messageId &&
                origin.second == channel &&
                files.rows().none { (it.optJSONObject("file") ?: it).id() == origin.third }
            ) invalidate()
        }

        fun invalidateChannel(channel: Int) {
            if (origin.second == channel) invalidate()
        }

        fun invalidate() {
            removed = true
        }
    }
}

/** Devuelve update si trae archivos completos, o una copia con los archivos
 * completos de existing; null si ninguno los tiene. */
internal fun mergeMessageAttachmentUpdate(
    existing: JSONObject?,
    update: JSONObject
): JSONObject? {
    // Example: if update lacks complete files but existing has them, the result is a copy of
    // update carrying existing's files, and update itself is left unchanged.
    if (update.completeAttachmentFiles() != null) return update
    val files = existing?.completeAttachmentFiles() ?: return null
    return JSONObject(update.toString()).put("files", files)
}
