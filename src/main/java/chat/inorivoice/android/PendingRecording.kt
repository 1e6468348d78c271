package chat.inorivoice.android

import java.io.File

/** A local recording file that is still pending, together with the name it is stored under. */
internal data class PendingRecording(val file: File, val name: String)
