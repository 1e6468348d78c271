/*
 * Only writing can change after construction; the bytes and both callbacks stay fixed.
 */
package chat.inorivoice.android

// Holds one pending file write together with its progress and result callbacks.
internal class ChannelToolExport(val bytes: ByteArray, val onWriting: () -> Unit, val onResult: (Boolean?) -> Unit) {
    var writing = false
}
