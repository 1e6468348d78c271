/*
 * Keeps an app-private event log and shares it. `initialize` must run first: it sets the log file,
 * copies recent process-exit reasons on Android 11 and later, and chains a crash hook into
 * `record`. `record` appends a timestamp, the stage, the exception class and up to 24 stack
 * frames. `share` puts a device header before the log text and offers the result through a share
 * chooser.
 */
package chat.inorivoice.android

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object DiagnosticLog {
    private var file: File? = null
    fun initialize(app: Application) {
        file = File(app.filesDir, "diagnostics/events.log").also { it.parentFile!!.mkdirs() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) runCatching {
            val manager = app.getSystemService(ActivityManager::class.java) ?: return@runCatching
            val prefs = app.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
            val last = prefs.getLong("lastExit", 0)
            // Only exits newer than the stored time are logged, so exits logged earlier are
            // skipped. On the first run the stored time is 0, so up to 4 returned exits are
            // logged.
            manager.getHistoricalProcessExitReasons(app.packageName, 0, 4).filter { it.timestamp > last }.forEach {
                file?.appendText("${it.timestamp} process-exit reason=${it.reason} status=${it.status} memoryKB=${it.pss}\n")
            }
            prefs.edit().putLong("lastExit", System.currentTimeMillis()).apply()
        }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is still called after the crash is logged, so default crash
        // handling is unchanged.
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> record("uncaught-${thread.name}", error); previous?.uncaughtException(thread, error) }
    }
    @Synchronized fun record(stage: String, error: Throwable) {
        // `runCatching` swallows I/O failures, so logging never throws inside the crash hook.
        runCatching {
            // Calls made before `initialize` are silently dropped.
            val current = file ?: return@runCatching
            // Rotate the log once it grows past 512 KiB.
            if (current.length() > 512 * 1024) {
                // Only one older copy is kept, because each rotation overwrites previous.log.
                current.copyTo(File(current.parentFile, "previous.log"), overwrite = true)
                current.writeText("")
            }
            current.appendText("${System.currentTimeMillis()} $stage ${error::class.java.name}\n${error.stackTrace.take(24).joinToString("\n")}\n")
        }
    }
    fun share(context: Context) {
        val source = file ?: return
        val bundle = File(context.cacheDir, "updates/diagnostics.txt").also { it.parentFile!!.mkdirs() }
        val report = "Inori 3.0.6.5; ${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} SDK ${Build.VERSION.SDK_INT}\n" +
            if (source.exists()) source.readText() else "No recorded exception"
        AppCache.get(context).writeAuxiliary(bundle, report.toByteArray())
        // The authority must match a FileProvider declared as packageName plus ".files".
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", bundle)
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Inori diagnostics"))
    }
}
