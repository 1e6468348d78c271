/*
 * IllegalStateException signalling that an attachment cannot be used, with a fixed message.
 */
package chat.inorivoice.android

class AttachmentUnavailableException : IllegalStateException("Attachment unavailable")
