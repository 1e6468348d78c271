/*
 * IOException for a rejected attachment download, carrying the rejection status.
 */
package chat.inorivoice.android

import java.io.IOException

class AttachmentRejected(val status: Int) : IOException("Attachment download rejected")
