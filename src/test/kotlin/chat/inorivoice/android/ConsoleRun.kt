/*
 * The run command's console (tools/run-app.sh), not a test: MainActivity runs under Robolectric in
 * the device's place against the chat server the script started. After each line it prints what
 * the screen shows (texts, [buttons], [fields: value]) and takes one of:
 *   tap TEXT  |  type LABEL = VALUE  |  allow  |  pick PATH  |  back  |  show  |  quit
 * where tap takes a text or a button's label, allow answers the system's pending prompt (a permission request or the
 * screen-capture prompt) as a user who allows it, and pick answers the open file picker with the file at PATH. The
 * device has picture in picture; while in it, back expands the picture again.
 */
package chat.inorivoice.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackCaptureAudioManager::class, InputSurfaceCodec::class, MuxedFileExtractor::class])
class ConsoleRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // The device has picture in picture, as a phone does.
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val input = System.`in`.bufferedReader()
        while (true) {
            settle()
            pictureInPicture()
            show()
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            try {
                when {
                    line == "quit" -> break
                    line == "show" -> Unit
                    line == "allow" -> allow()
                    line.startsWith("pick ") -> pick(File(line.removePrefix("pick ")).absoluteFile)
                    line == "back" && rule.activity.isInPictureInPictureMode -> ReflectionHelpers.setField(shadowOf(rule.activity), "isInPictureInPictureMode", false)
                    line == "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    line.startsWith("tap ") -> line.removePrefix("tap ").let { first(hasText(it) or hasContentDescription(it)).performClick() }
                    line.startsWith("type ") && "=" in line -> {
                        val (label, value) = line.removePrefix("type ").split("=", limit = 2).map { it.trim() }
                        first(hasText(label).and(hasSetTextAction())).performTextInput(value)
                    }
                    else -> println("tap TEXT | type LABEL = VALUE | allow | pick PATH | back | show | quit")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
    }

    private var answered: ShadowActivity.PermissionsRequest? = null
    private var inPicture = false

    /** Tells the activity that it entered or left picture in picture, as Android does. */
    private fun pictureInPicture() {
        val activity = rule.activity
        if (activity.isInPictureInPictureMode == inPicture) return
        inPicture = activity.isInPictureInPictureMode
        activity.onPictureInPictureModeChanged(inPicture, activity.resources.configuration)
    }

    /** Grants a pending permission request, or allows the screen-capture prompt and runs its foreground service as Android does. */
    private fun allow() {
        val activity = rule.activity
        val request = shadowOf(activity).lastRequestedPermission
        if (request?.requestedPermissions != null && request !== answered) {
            answered = request
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            return
        }
        val prompt = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "nothing to allow" }
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, allowedCaptureResult())
        repeat(50) {
            settle()
            val service = shadowOf(activity.application).nextStartedService
            if (service?.component?.className == ScreenShareService::class.java.name) {
                Robolectric.buildService(ScreenShareService::class.java, service).create().startCommand(0, 1)
                return
            }
        }
    }

    /** Answers the open file picker with [file]: the document to open, or the one a save picker writes. */
    private fun pick(file: File) {
        val activity = rule.activity
        val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker is open" }
        val uri = Uri.fromFile(file)
        if (picker.intent.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun first(matcher: androidx.compose.ui.test.SemanticsMatcher): SemanticsNodeInteraction =
        rule.onAllNodes(matcher)[0]

    /** Lets the app's coroutines and the server's answers run for a moment. */
    private fun settle() = repeat(15) {
        rule.waitForIdle()
        Thread.sleep(100)
    }

    private fun show() {
        println(if (inPicture) "──────── picture in picture (back expands it) ────────" else "──────── screen ────────")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { describe(it) }
    }

    private fun describe(node: SemanticsNode) {
        val config = node.config
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val field = config.getOrNull(SemanticsProperties.EditableText)
        when {
            field != null -> println("[${text.orEmpty()}: $field]")
            text != null && SemanticsActions.OnClick in config -> println("[$text]")
            text != null -> println(text)
        }
        node.children.forEach { describe(it) }
    }
}
